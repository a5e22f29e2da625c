/*
 * Serialises the three request kinds into JSON text encoded as UTF-8 bytes. Device requests copy
 * every public field of DeviceInfo through reflection. Event and config requests share a head of
 * type, mid and the reflected AppInfo fields, and event requests add one object per EventInfo.
 * JSON and reflection failures surface as IOException, so callers handle a single exception type.
 */
package com.renvanex.datafun.protocol;

import com.renvanex.datafun.protocol.entity.AppInfo;
import com.renvanex.datafun.protocol.entity.ConfigInfo;
import com.renvanex.datafun.protocol.entity.DeviceInfo;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Packs the bodies posted to the collect server: UTF-8 JSON objects whose "type" is "device",
 * "events" or "config".
 */
public class RequestFactory {

    /**
     * {"type":"device", every DeviceInfo field}.
     */
    public static byte[] create(DeviceInfo device) throws IOException {
        return pack(fields(new JSONObject(), "device", device, DeviceInfo.class));
    }

    /**
     * {"type":"events","mid":..,"app":{..},"events":[{"cid","eid","ext","time","map"}]}.
     */
    public static byte[] create(EventSet set) throws IOException {
        JSONArray events = new JSONArray();
        try {
            // An empty event list still produces a body with "events":[].
            for (EventInfo event : set.events) {
                // eid and ext go through value so that a null keeps its key as JSON null, since
                // org.json's put drops a key whose value is null; a null map is written as JSON
                // null the same way.
                events.put(new JSONObject().put("cid", event.cid).put("eid", value(event.eid))
                        .put("ext", value(event.ext)).put("time", event.time)
                        .put("map", event.map == null ? JSONObject.NULL : new JSONObject(event.map)));
            }
            return pack(head("events", set.mid, set.app).put("events", events));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * {"type":"config","mid":..,"app":{..}}.
     */
    public static byte[] create(ConfigInfo config) throws IOException {
        return pack(head("config", config.mid, config.appInfo));
    }

    private static JSONObject head(String type, String mid, AppInfo app) throws IOException {
        try {
            return new JSONObject().put("type", type).put("mid", value(mid))
                    .put("app", fields(new JSONObject(), null, app, AppInfo.class));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Puts the type (when given) and then every public field of the class, null as JSON null.
     */
    private static JSONObject fields(JSONObject json, String type, Object src, Class<?> cls)
            throws IOException {
        try {
            if (type != null) {
                json.put("type", type);
            }
            for (Field field : cls.getFields()) {
                // getFields also returns inherited public fields, and primitive fields arrive
                // boxed, so an int such as timezone becomes a JSON number.
                json.put(field.getName(), value(field.get(src)));
            }
            return json;
        } catch (JSONException | IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static Object value(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * toString gives compact JSON; EventSet.getPackSize measures the length of these bytes, not of
     * the characters.
     */
    private static byte[] pack(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
