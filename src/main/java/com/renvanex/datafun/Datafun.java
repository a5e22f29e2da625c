package com.renvanex.datafun;

import android.content.Context;

import com.renvanex.datafun.entry.DatafunEntry;

import java.util.Map;

/**
 * Static entry to the analytics SDK; every call goes to one shared DatafunEntry.
 */
public class Datafun {
    private static final DatafunEntry entry = new DatafunEntry();

    public static void init(Context context) {
        entry.init(context);
    }

    /**
     * The device id, or "" before init.
     */
    public static String getDeviceId(Context context) {
        return entry.getDeviceId(context);
    }

    public static void onEvent(String eventId, String label, Map<String, Object> map) {
        entry.onEvent(eventId, label, map);
    }
}
