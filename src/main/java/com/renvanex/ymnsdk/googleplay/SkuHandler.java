/*
 * Fetches the fee codes (SKU ids) for this app, package and plugin from a shop endpoint and caches
 * the raw JSON response in preferences. querySkus hands any cached list to the callback at once,
 * then always requests fresh data, which is saved for the next call. The response is parsed as a
 * JSON array whose feeCode fields become the id list.
 */
package com.renvanex.ymnsdk.googleplay;

import android.content.Context;
import android.text.TextUtils;

import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.util.Logger;
import com.renvanex.ymnsdk.util.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SkuHandler {

    private static final String URL = "https://shop-api.example/v1/shop/feecode";
    private static final String KEY_SKUS = "ymnsdk_googleplay_skus";

    public static void querySkus(final YmnPluginWrapper wrapper, final SkuCallback callback) {
        final String cache = read(wrapper.getContext());
        final boolean hasCache;
        if (!TextUtils.isEmpty(cache)) {
            hasCache = true;
            callback.onResult(asList(cache));
        } else {
            hasCache = false;
        }

        // The cached list is delivered at once; the fresh one is stored for the next query
        request(wrapper, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject response) {
                if (!hasCache) {
                    // Without a cache this is the only delivery, so a failed request leaves the
                    // callback uncalled.
                    callback.onResult(asList(response.toString()));
                }
                save(wrapper.getContext(), response.toString());
            }

            @Override
            void onFailure(int errcode, String errmsg) {
                Logger.e(String.format("request feecode fail: %d | %s", errcode, errmsg));
            }
        });
    }

    static void request(YmnPluginWrapper wrapper, NetResultCallback callback) {
        // The package_id parameter carries the config id from AppConfig, not the plugin id.
        String url = String.format("%s?app_id=%s&package_id=%s&platform_id=%s",
                URL, AppConfig.getAppId(), AppConfig.getConfigId(), wrapper.getPluginId());
        Logger.d("request skus: " + url);

        HttpHelper httpHelper = new HttpHelper(wrapper.getContext());
        httpHelper.setMethod(1);
        httpHelper.request(httpHelper.createHttpRequest(url), NetResultCallback.createHttpWrapper(callback));
    }

    /**
     * Keeps the JSON array's order and any duplicate codes.
     */
    static ArrayList<String> asList(final String value) {
        ArrayList<String> ids = new ArrayList<>();
        Gson gson = new Gson();
        List<FeeCodeData> array = gson.fromJson(value, new TypeToken<List<FeeCodeData>>(){}.getType());
        for (FeeCodeData data:array) {
            ids.add(data.feeCode);
        }
        return ids;
    }

    static void save(Context context, final String value) {
        ResourceUtil.savePreferences(context, KEY_SKUS, value);
    }

    static String read(Context context) {
        return ResourceUtil.readPreferences(context, KEY_SKUS);
    }

    public interface SkuCallback {
        void onResult(ArrayList<String> ids);
    }

    /**
     * Gson fills these fields by matching JSON key names; only feeCode is read here.
     */
    public class FeeCodeData {
        public String feeCode;
        public String feeName;
        public String payfee;
    }
}
