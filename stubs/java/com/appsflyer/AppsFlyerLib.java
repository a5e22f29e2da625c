// Stand-in for AppsFlyer's AppsFlyerLib: prints each in-app event and keeps it (name and values)
// for tests to read. It holds no anonymous class: the name AppsFlyerLib$1 is taken.
package com.appsflyer;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    /** Every event logged, in order: name and values (empty when none were given). */
    public static final List<Map.Entry<String, Map<String, Object>>> events =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(eventValues);
        System.out.println("AppsFlyer logEvent: " + eventName + " " + values);
        events.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(eventName, values));
    }
}
