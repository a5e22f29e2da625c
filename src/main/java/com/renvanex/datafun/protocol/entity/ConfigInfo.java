package com.renvanex.datafun.protocol.entity;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remote configuration: the ids of the events the server enables for this app and device.
 */
public class ConfigInfo {
    public AppInfo appInfo;
    public String mid;
    public Set<String> enableEvents = new LinkedHashSet<>();

    /**
     * Replaces the enabled ids with those in msg, joined by ","; null or empty gives none.
     */
    public void eventsFromMessage(String msg) {
        Set<String> events = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(msg)) {
            for (String id : msg.split(",")) {
                if (id.trim().length() > 0) {
                    events.add(id.trim());
                }
            }
        }
        enableEvents = events;
    }

    /**
     * The enabled ids joined by ",", the text eventsFromMessage reads back.
     */
    public String eventsToMessage() {
        return TextUtils.join(",", enableEvents);
    }
}
