/*
 * Turns the game's pay request into an order on the trade server and passes the result to the
 * payment plugin. pay finds the plugin, builds the order body and posts it. On the main thread it
 * then either calls the plugin's pay or reports 201 through the plugin's sendResult. callFunction
 * forwards to YmnSdkWrapper.
 */
package com.renvanex.ymnsdk;

import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;
import com.renvanex.ymnsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game's pay calls and plugin function calls with parameters.
 */
public class YmnSdkPaymentWrapper {
    private static final String TAG = "YmnSdkPaymentWrapper";

    /**
     * Creates the order on the trade host, then hands the payment plugin the game's params
     * together with the order's trade_code, client_callback and platform_notify_url. A failed
     * order creation reaches the game as result 201.
     */
    public static void pay(final Map<String, String> params) {
        YmnPaymentInterface found = null;
        // The loop does not stop at a match, so with payment plugins A and C loaded in that order,
        // C is used.
        for (YmnPluginWrapper plugin : YmnSdkWrapper.plugins) {
            if (plugin instanceof YmnPaymentInterface) {
                found = (YmnPaymentInterface) plugin;
            }
        }
        if (found == null) {
            // The game receives no result in this case, only a log line.
            Logger.e(TAG, "no payment plugin");
            return;
        }
        final YmnPaymentInterface plugin = found;
        // The game's params form the base of the body. The three ids below overwrite any param of
        // the same name, and an id absent from the manifest leaves its key out, since put with
        // null removes it.
        JSONObject body = new JSONObject(params);
        try {
            body.put("app_id", AppConfig.getSdkAppId());
            body.put("package_id", AppConfig.getConfigId());
            body.put("platform_id", plugin.getPluginId());
        } catch (Exception e) {
            plugin.sendResult(201, String.valueOf(e));
            return;
        }
        String url = YmnURLManagerV2.getHost("trade") + "/v2/order";
        new HttpHelper(plugin.getContext()).createHttpRequest(url, body.toString(), new HttpListener() {
            @Override
            public void onComplete(String result) {
                try {
                    JSONObject answer = new JSONObject(result);
                    // A missing code counts as -1 and so as a failure.
                    if (answer.optInt("code", -1) != 0) {
                        plugin.sendResult(201, "create order failure: " + answer.optString("message"));
                        return;
                    }
                    JSONObject data = answer.getJSONObject("data");
                    // Order data is laid over a copy of the params, e.g. params {amount:6} and
                    // data {trade_code:T1} give {amount:6, trade_code:T1}.
                    Map<String, String> orderInfo = new HashMap<>(params);
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        orderInfo.put(key, data.getString(key));
                    }
                    plugin.pay(orderInfo);
                } catch (Exception e) {
                    plugin.sendResult(201, "create order failure: " + e);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // code is the HTTP status, or 1 for an exception, e.g. a 500 gives "create order
                // failure: 500|HTTP 500".
                plugin.sendResult(201, "create order failure: " + code + "|" + msg);
            }
        });
    }

    public static void callFunction(String function, String[] params) {
        YmnSdkWrapper.callFunction(function, params);
    }
}
