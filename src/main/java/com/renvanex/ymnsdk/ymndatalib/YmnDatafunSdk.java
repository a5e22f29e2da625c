package com.renvanex.ymnsdk.ymndatalib;

import com.renvanex.datafun.Datafun;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the pay steps of the payment plugin to the datafun SDK as events, the event id being
 * the step's id.
 */
public class YmnDatafunSdk {
    private static final YmnDatafunSdk instance = new YmnDatafunSdk();

    private final PayEvent payEvent = new PayEvent();
    private String pluginId = "";
    private String payTrace = "";

    public static YmnDatafunSdk getInstance() {
        return instance;
    }

    public void payInit(String pluginId) {
        this.pluginId = pluginId;
        payTrace = pluginId + "_" + System.currentTimeMillis();
    }

    public PayEvent getPayEvent() {
        return payEvent;
    }

    /**
     * Ties the pay events and trade requests of one plugin start together.
     */
    public String getPayTrace() {
        return payTrace;
    }

    public class PayEvent {

        /**
         * The outcome of a pay step: its result code, data and message.
         */
        public void payCustomReturnEvent(int eventId, String orderId, int code, String data, String msg) {
            Map<String, Object> map = map(orderId, data, msg);
            map.put("code", code);
            Datafun.onEvent(String.valueOf(eventId), "pay", map);
        }

        /**
         * A request a pay step makes.
         */
        public void payCustomCallEvent(int eventId, String orderId, String data, String msg) {
            Datafun.onEvent(String.valueOf(eventId), "pay", map(orderId, data, msg));
        }

        private Map<String, Object> map(String orderId, String data, String msg) {
            Map<String, Object> map = new HashMap<>();
            map.put("order", orderId);
            map.put("data", data);
            map.put("msg", msg);
            map.put("trace", payTrace);
            map.put("plugin_id", pluginId);
            return map;
        }
    }
}
