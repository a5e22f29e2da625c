/*
 * Posts a JSON request body to the ad configuration endpoint asynchronously. The caller gets back
 * either the parsed ad unit list and match arrays, or a failure code with text.
 */
package com.renvanex.ymnadmob;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求广告配置
 */
public class RequestAdConfig {

    public interface RequestAdCallback {
        void onSuccess(JSONArray adUnitList, JSONArray match);

        void onFailure(int statusCode, String info);
    }

    public static String ADCONFIG_TEST_URL = "https://test.adconfig-host.example:8112/user/adunit";
    public static String ADCONFIG_URL = "https://adconfig-host.example/user/adunit";

    public void request(JSONObject body, final RequestAdCallback callback) {
        // A null body is sent as the text null, because String.valueOf is used.
        new HttpClient().postAsync(ADCONFIG_URL, String.valueOf(body), new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int statusCode, String info) {
                callback.onFailure(statusCode, info);
            }

            @Override
            public void onSuccess(String info) {
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    // optJSONArray yields null when a key is absent or is not an array, so
                    // onSuccess can receive null for either argument.
                    JSONArray list = jsonObject.optJSONArray("adunit_list");
                    JSONArray match = jsonObject.optJSONArray("match");
                    callback.onSuccess(list, match);
                } catch (JSONException e) {
                    // An unparseable response is reported as a failure, so the caller gets a result.
                    Log.i("RequestAdConfig", "Data is empty");
                    // The failure is reported with status -1 and the parser's message.
                    callback.onFailure(-1, e.getMessage());
                }
            }
        });
    }

}
