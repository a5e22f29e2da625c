package com.renvanex.ymnsdk.feature.plugin;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;

import java.util.Map;

/**
 * Base of a payment plugin: it keeps the order of the current pay call.
 */
public abstract class YmnPaymentInterface extends YmnPluginWrapper {
    private Map<String, String> orderInfo;

    public void pay(Map<String, String> orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * The game's order id of the current pay call; null before the first.
     */
    public String getOrderId() {
        return orderInfo == null ? null : orderInfo.get("order_id");
    }
}
