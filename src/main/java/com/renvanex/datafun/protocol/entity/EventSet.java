package com.renvanex.datafun.protocol.entity;

import com.renvanex.datafun.entry.AppContext;
import com.renvanex.datafun.protocol.RequestFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A batch of stored events sent in one post, with the device id and the app identity.
 */
public class EventSet {
    public final String mid;
    public final AppInfo app;
    public final List<EventInfo> events = new ArrayList<>();

    public EventSet(String mid, AppContext appContext) {
        this.mid = mid;
        this.app = appContext;
    }

    public void addEvents(List<EventInfo> list) {
        events.addAll(list);
    }

    /**
     * Size in bytes of the packed request body, 0 when it cannot be packed.
     */
    public int getPackSize() {
        try {
            return RequestFactory.create(this).length;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The row ids of the events joined by ",", e.g. "3,4,7".
     */
    public String buildCidString() {
        StringBuilder builder = new StringBuilder();
        for (EventInfo event : events) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(event.cid);
        }
        return builder.toString();
    }
}
