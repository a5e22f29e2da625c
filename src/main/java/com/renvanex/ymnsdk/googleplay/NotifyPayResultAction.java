/*
 * Builds a JSON body of the order id, purchase and signature, posts it to the given URL with
 * HttpHelper, and turns the answer into one NetResultCallback call. An answer that is not JSON
 * reports code 1, a JSON code other than 0 reports -1 with the server's message, and a failed
 * request passes HttpHelper's positive code on.
 */
package com.renvanex.ymnsdk.googleplay;

import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a purchase to the trade server's notify or status URL.
 */
class NotifyPayResultAction {

    static void request(GooglePlayInterface plugin, String orderId, String url, JSONObject purchase,
                        String signature, final NetResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("order_id", orderId);
            body.put("purchase", purchase);
            body.put("signature", signature);
        } catch (JSONException e) {
            // A put failure reports -1 at once, and nothing is sent.
            callback.onFailure(-1, String.valueOf(e));
            return;
        }
        new HttpHelper(plugin.getContext()).createHttpRequest(url, body.toString(), new HttpListener() {
            @Override
            public void onComplete(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    // An answer that is no JSON is a server fault, so it is retried.
                    callback.onFailure(1, result);
                    return;
                }
                // optInt defaults to -1, so an answer without a code counts as a refusal rather
                // than a success.
                if (json.optInt("code", -1) == 0) {
                    callback.onSuccess(json);
                } else {
                    callback.onFailure(-1, json.optString("message"));
                }
            }

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }
}
