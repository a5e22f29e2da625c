/*
 * Starts a purchase for one sku once the billing service has connected. It takes the path of the
 * order's notify URL, then either launches the purchase screen from cached product details or
 * first queries them through SkuDetailsListener, which launches on success.
 */
package com.renvanex.ymnsdk.googleplay;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

class BillingFlowStarter implements Runnable {

    final GooglePlayInterface plugin;
    final Map orderInfo;
    final String sku;
    final List skuList;
    final String skuType;

    BillingFlowStarter(GooglePlayInterface plugin, Map orderInfo, String sku, List skuList,
                       String skuType) {
        this.plugin = plugin;
        this.orderInfo = orderInfo;
        this.sku = sku;
        this.skuList = skuList;
        this.skuType = skuType;
    }

    @Override
    public void run() {
        //自定义地址
        String path = "";
        String urlPath;
        try {
            // Only the URL's path is kept: a notify URL ending in /a/b gives /a/b, which later
            // travels inside the purchase as its profile id. A malformed URL leaves path empty and
            // records an event.
            URL notifyUrl = new URL((String) orderInfo.get("platform_notify_url"));
            urlPath = notifyUrl.getPath();
            if (!TextUtils.isEmpty(urlPath)) {
                path = urlPath;
            }
        } catch (MalformedURLException e) {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, plugin.getOrderId(), 201, plugin.mGson.toJson(orderInfo), "获取通知地址解析异常");
            e.printStackTrace();
        }
        // 如果初始化获取过商品信息直接使用
        if (plugin.mProducts != null && plugin.mProducts.get(sku) != null) {
            plugin.launchBillingFlow(sku, path, orderInfo, plugin.mProducts.get(sku));
        } else {
            //默认可消耗商品，订阅商品创建订判断skuType
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(skuType).build();
            plugin.billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsListener(this, path));
        }
    }
}
