package com.renvanex.datafun.protocol.entity;

import com.renvanex.datafun.protocol.base.DataPackable;
import com.renvanex.datafun.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One event: cid is its database row id, time is in milliseconds.
 */
public class EventInfo implements DataPackable {
    public long cid;
    public String eid;
    public String ext;
    public Map<String, Object> map;
    public long time;

    /**
     * The map as UTF-8 JSON text, or null without a map.
     */
    public byte[] mapToBytes() {
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads back what mapToBytes wrote; null or empty bytes give null.
     */
    public static Map<String, Object> bytesToMap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            return map;
        } catch (JSONException e) {
            LogUtil.e("bad event map " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "EventInfo{cid=" + cid + ", eid=" + eid + ", ext=" + ext + ", time=" + time
                + ", map=" + map + "}";
    }
}
