/*
 * Handles the product-details reply that BillingFlowStarter requested for one sku. Exactly one
 * result launches the purchase screen through the plugin. An empty result, a cancel or any error
 * code clears mIsPaying and sends a result code to the game.
 */
package com.renvanex.ymnsdk.googleplay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {

    final BillingFlowStarter starter;
    /**
     * Path of the order's notify URL, passed on so launchBillingFlow stores it in the purchase.
     */
    final String path;

    SkuDetailsListener(BillingFlowStarter starter, String path) {
        this.starter = starter;
        this.path = path;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                //这里能拿到支付的商品信息
                if (list.size() == 1) {
                    starter.plugin.launchBillingFlow(starter.sku, path, starter.orderInfo, list.get(0));
                } else if (list.size() == 0) {
                    //未查询到商品
                    starter.plugin.mIsPaying = false;
                    starter.plugin.sendResult(201, "请求商品时未查询到商品");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, starter.plugin.getOrderId(), 201, starter.plugin.mGson.toJson(starter.orderInfo), "请求商品时未查询到商品");
                } else {
                    //查询到多个商品
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, starter.plugin.getOrderId(), 201, starter.plugin.mGson.toJson(starter.orderInfo), "请求到多个商品");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // A cancel here sends 202, the same code onPurchasesUpdated uses for a cancelled
                // purchase.
                starter.plugin.mIsPaying = false;
                starter.plugin.sendResult(202, "请求商品时取消");
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, starter.plugin.getOrderId(), 202, starter.plugin.mGson.toJson(starter.orderInfo), "请求商品时取消__" + responseCode + "____" + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            // Every other code, listed or not, clears mIsPaying and sends 201 with the response
            // code and debug message joined by a bar.
            default:
                starter.plugin.mIsPaying = false;
                starter.plugin.sendResult(201, responseCode + "|" + debugMessage);
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, starter.plugin.getOrderId(), 201, starter.plugin.mGson.toJson(starter.orderInfo), "请求商品时出现问题__" + responseCode + "____" + debugMessage);
                break;
        }
    }
}
