/*
 * Connects a game to Google Play Billing as a payment plugin. onInit opens the billing client,
 * pay() checks the order and hands a BillingFlowStarter to startServiceConnection, and the client
 * delivers each finished purchase to onPurchasesUpdated. A paid purchase is posted to the game
 * server by notifyPayResult with retries, and is consumed (one-time items) or acknowledged
 * (subscriptions) only inside the server-reply callbacks. enterGame and queryPurchases find
 * purchases that were never finished and feed them back through notifyPayResult or getProductInfo.
 * The flags mIsPaying, mIsRePaying and mIsSub, together with mPurchaseInfo and the last orderInfo,
 * tie a new pay() call to the purchase being resumed.
 */
package com.renvanex.ymnsdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;
import com.renvanex.ymnsdk.util.Logger;
import com.renvanex.ymnsdk.util.YmnDataFunUtils;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class GooglePlayInterface extends YmnPaymentInterface implements PurchasesUpdatedListener {

    private static final String KEY_SKU = "sku";
    private static final String KEY_EXTRA = "extra";
    /**
     * Retry budget for notifyPayResult, lowered by one per failed request: 3 allows up to four
     * server requests before giving up.
     */
    private static int MAX_NOTIFY_COUNT = 3;
    private static final int RC_REQUEST = 10001;
    /**
     * Notify URL of the current order; when non-empty it is used instead of the path carried
     * inside the purchase.
     */
    private String notify_url = "";
    /**
     * Order map from the last pay() call; its trade_code and order_id are used when reporting
     * purchases, including purchases resumed later.
     */
    private Map<String, String> orderInfo;
    /**
     * Role id from the last pay(), sent when getProductInfo asks the server which product a sku
     * belongs to.
     */
    private String roleID;
    /**
     * Purchase waiting to be re-reported; a pay() for the same sku while mIsRePaying is set sends
     * this purchase to the server instead of buying again.
     */
    private Purchase mPurchaseInfo;
    private static final String TAG = "googleplay";
    /**
     * Sent to the game with the sku when queryPurchases finds an active subscription.
     */
    private static final int GOOGLEPLAY_OWNED_SUB_SKU = 30016;
    /**
     * Sent by checkSubOrder and getProductInfo once a missed purchase is ready to be resumed
     * through pay().
     */
    private static final int GOOGLEPLAY_AUTOMATIC_ORDER = 208;
    /**
     * Active subscriptions by sku, filled by queryPurchases; isAutoSubs treats any sku found here
     * as still subscribed.
     */
    private HashMap<String, Purchase> mSubSkuMap = new HashMap<>();
    /**
     * Purchases from the last non-empty owned-purchase query, keyed by sku type; consumeAsync
     * consumes the INAPP entries.
     */
    private HashMap<String, List<Purchase>> mMissedPurchase = new HashMap<>();
    /**
     * Product details of a missed purchase, built by getProductInfo and reset to null when a check
     * ends without one.
     */
    private LinkedHashMap<String, String> missProduct;
    Gson mGson = new Gson();

    /**
     * Told by queryPurchases and checkSubOrder whether a missed purchase was found.
     */
    interface MissedOrderCallback {
        void onMissedOrderChecked(boolean missed);
    }

    /**
     * Product details by sku. getAllProducts fills it once and launchBillingFlow adds to it, so
     * BillingFlowStarter can skip a query.
     */
    HashMap<String, SkuDetails> mProducts = new HashMap<>();

    /**
     * Package-private because BillingFlowStarter queries through it directly.
     */
    BillingClient billingClient;
    /**
     * Set only after the first successful connection in onInit; getAllProducts and enterGame do
     * nothing until it is set.
     */
    private boolean mIsInit;
    /**
     * Tracks the live connection; a failed setup or a disconnect clears it, so onResume and
     * executeServiceRequest reconnect.
     */
    private boolean mIsServiceConnected;

    /**
     * Set while a missed purchase waits to be resumed; cleared once the server result for it has
     * been handled.
     */
    private boolean mIsRePaying;

    /**
     * True from pay() until the purchase reaches an outcome; the connection callbacks report
     * failures as payment failures while it is set.
     */
    boolean mIsPaying;

    /**
     * Set by pay() from feeType; decides whether onPurchasesUpdated treats a new purchase as SUBS
     * or INAPP.
     */
    private boolean mIsSub;

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // Billing needs an Activity to show the purchase screen, so any other context leaves the
        // plugin uninitialized.
        if (context instanceof Activity) {
            // 加载Google服务
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this).build();
            //初始化支付数据
            YmnDataFunUtils.getInstance().payInit(this);
            // mIsInit and the 205 result wait for the first successful connection; a failed setup
            // sends 206 from startServiceConnection instead.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    // Only this first connection marks the plugin usable; later reconnects pass
                    // other Runnables.
                    mIsInit = true;
                    sendResult(205, "谷歌初始化成功");
                }
            });
        }
    }

    /**
     * 查询商品信息并缓存到mProducts
     */
    @YFunction(name = "google_getAllProducts")
    private void getAllProducts(LinkedHashMap callbackInfo) {
        // Runs only after init and only while the cache is empty, so a second call is recorded and
        // ignored rather than querying again.
        if (billingClient == null || !mIsInit) {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "谷歌服务未初始化" + System.currentTimeMillis(), 201, "谷歌服务未初始化", String.valueOf(System.currentTimeMillis()));
            return;
        }
        if (mProducts != null && mProducts.size() > 0) {
            Log.e("googleplay", "重复调用获取商品方法");
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "重复调用获取商品方法" + System.currentTimeMillis(), 201, "重复调用获取商品方法", String.valueOf(System.currentTimeMillis()));
            return;
        }
        // String.valueOf turns the skuArr entry into text that Gson reads as a list of skus.
        List skuArr = mGson.fromJson(String.valueOf(callbackInfo.get("skuArr")), List.class);
        final long startTime = System.currentTimeMillis();
        if (skuArr != null && skuArr.size() > 0) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Every sku is queried as a one-time product; subscription details are fetched per
            // purchase by BillingFlowStarter instead.
            params.setSkusList(skuArr).setType(BillingClient.SkuType.INAPP).build();
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21180, "开始获取商品信息———" + startTime, 0, mGson.toJson(callbackInfo), String.valueOf(startTime));
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            // Each returned sku is cached; a sku the store does not return is
                            // simply absent from mProducts.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    ArrayList<String> skus = new ArrayList<>();
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        mProducts.put(skuDetails.getSku(), skuDetails);
                                        skus.add(skuDetails.getSku());
                                    }
                                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "成功获取商品信息———" + System.currentTimeMillis(), 0, mGson.toJson(skus), String.valueOf(System.currentTimeMillis() - startTime));
                                } else {
                                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "获取商品信息失败———" + System.currentTimeMillis(), 201, "获取的商品个数为0", String.valueOf(System.currentTimeMillis() - startTime));
                                }
                            } else {
                                Log.e("googleplay", "获取商品信息失败---" + billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
                                // The failure event carries the response code and debug message
                                // joined by a bar.
                                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "获取商品信息失败———" + System.currentTimeMillis(), 201, "" + billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(), String.valueOf(System.currentTimeMillis() - startTime));
                            }

                        }
                    });
        } else {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190, "获取商品信息失败———" + System.currentTimeMillis(), 201, "传递的数据无效", String.valueOf(System.currentTimeMillis() - startTime));
            Log.e("googleplay", "传递的数据无效");
        }
    }

    @Override
    public void onResume() {
        // A connection dropped while in the background is reopened when the activity returns, with
        // nothing queued behind it.
        super.onResume();
        //如果没有连接服务，请求重接服务
        if (billingClient != null && !mIsServiceConnected) {
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.e("googleplay", "进入前台-连接谷歌服务");
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void pay(Map<String, String> orderInfo) {
        // A missing client_callback rejects the order before any state changes, so the orderInfo
        // of a running purchase is kept.
        super.pay(orderInfo);
        roleID = orderInfo.get("role_id");
        String callback = orderInfo.get("client_callback");
        if (TextUtils.isEmpty(callback)) {
            sendResult(201, "支付失败数据非法（client callback is null）");
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, mGson.toJson(orderInfo) + "---支付失败数据非法（client callback is null）", "支付时数据检查");
            return;
        }
        // From here on this order is current: notifyPayResult later uses its map and notify URL.
        this.orderInfo = orderInfo;
        mIsPaying = true;
        mIsSub = false;
        this.notify_url = orderInfo.get("platform_notify_url");
        JSONObject clientCallback;
        try {
            clientCallback = new JSONObject(callback);
            String sku = "";
            if (clientCallback.optString("sku") != null) {
                sku = clientCallback.optString("sku");
            }
            //补单流程允许相同计费点的补单
            if (mIsRePaying && mPurchaseInfo != null && sku.equals(mPurchaseInfo.getSkus().get(0))) {
                notifyPayResult(isAutoSubs(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP, mPurchaseInfo, MAX_NOTIFY_COUNT);
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120, getOrderId(), 201, mGson.toJson(orderInfo), "相同计费点支付前补单");
                return;
            }
            //当前只支持一个商品
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            String skuByType = BillingClient.SkuType.INAPP;
            //判断是否是订阅
            if (clientCallback.optString("feeType") != null && !TextUtils.isEmpty(clientCallback.optString("feeType")) && clientCallback.optString("feeType").equals("2")) {
                skuByType = BillingClient.SkuType.SUBS;
            }
            //判断是否是订阅商品
            if (skuByType.equals(BillingClient.SkuType.SUBS)) {
                mIsSub = true;
                // This early exit clears mIsPaying, so a device without subscription support does
                // not leave a purchase marked as running.
                if (!areSubscriptionsSupported()) {
                    mIsPaying = false;
                    sendResult(201, "不支持订阅类型");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, mGson.toJson(orderInfo), "不支持订阅");
                    return;
                }
                // A sku already held as an active subscription is reported to the server with the
                // stored purchase instead of being bought again.
                if (isAutoSubs(sku)) {
                    notifyPayResult(orderInfo.get("trade_code"), mSubSkuMap.get(sku), MAX_NOTIFY_COUNT);
                    return;
                }
            }
            // The service is reconnected before every purchase; BillingFlowStarter runs only when
            // setup returns OK.
            startServiceConnection(new BillingFlowStarter(this, orderInfo, sku, skuList, skuByType));
        } catch (JSONException e) {
            // Malformed client_callback JSON ends the attempt with 201 and the parser's message.
            mIsPaying = false;
            sendResult(201, e.getLocalizedMessage());
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, e.getLocalizedMessage(), "支付时解析异常");
            e.printStackTrace();
        }
    }

    //订阅型商品是否还在订阅有效期
    private boolean isAutoSubs(String sku) {
        return mSubSkuMap.containsKey(sku);
    }

    /**
     * Opens the Play purchase screen for productDetails. The order id goes into the purchase's
     * account id and notifyPath into its profile id, so both come back inside the Purchase that
     * onPurchasesUpdated receives or queryPurchases returns, where notifyPayResult reads them.
     */
    final void launchBillingFlow(String sku, String notifyPath, Map orderInfo,
                                 SkuDetails productDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(productDetails)
                .setObfuscatedAccountId(getOrderId())
                .setObfuscatedProfileId(notifyPath)
                .build();
        try {
            if (billingClient.isReady()) {
                BillingResult billResult = billingClient.launchBillingFlow(getActivity(), params);
                // Details fetched on demand are cached, so the next purchase of this sku skips the
                // query.
                if (mProducts != null && mProducts.get(sku) == null) {
                    mProducts.put(sku, productDetails);//添加完整数据
                }
                int responseCode = billResult.getResponseCode();
                String debugMessage = billResult.getDebugMessage();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    // Only the launch outcome is recorded here; the game learns of the purchase
                    // itself through onPurchasesUpdated.
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, responseCode + "___" + debugMessage, "呼起谷歌支付界面失败");
                } else {
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20120, getOrderId(), 0, mGson.toJson(orderInfo), "开始呼起谷歌支付界面");
                }
            } else {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, "billingClient未准备好", "呼起谷歌支付界面失败");

            }
        } catch (Exception e) {
            // An exception ends the attempt, so later connection events are not reported as
            // payment failures.
            mIsPaying = false;
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, e.getLocalizedMessage(), "呼起谷歌支付界面异常");
        }
    }

    /**
     * 通知服务器支付结果
     *
     * @param skuType  商品类型
     * @param purchase 购买信息
     * @param retry    剩余重试次数
     */
    private void notifyPayResult(final String skuType, final Purchase purchase, final int retry) {
        final String signature = purchase.getSignature();
        JSONObject jsonObject;
        try {
            // A purchase whose JSON cannot be parsed ends with 201 and is not retried.
            jsonObject = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }
        final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String accountId = accountIdentifiers.getObfuscatedAccountId();
        Log.e("googleplay", "getObfuscatedProfileId--" + accountIdentifiers.getObfuscatedProfileId());
        Log.e("googleplay", "getObfuscatedProfileId--" + accountIdentifiers.getObfuscatedAccountId());
        final String orderId;
        //自动订阅商品
        if (isAutoSubs(purchase.getSkus().get(0))) {
            orderId = orderInfo.get("trade_code");
        } else if (TextUtils.isEmpty(accountId) || accountId == null) {
            if (null != orderInfo) {
                orderId = orderInfo.get("trade_code");
            } else {
                orderId = accountId;
            }
        } else {
            orderId = accountId;
        }
        final JSONObject orderJson = jsonObject;
        String notifyPath = accountIdentifiers.getObfuscatedProfileId();
        String url;
        //有通知地址时直接使用
        if (!this.notify_url.isEmpty()) {
            url = this.notify_url;
        } else {
            if (notifyPath == null || notifyPath.isEmpty()) {
                //未拿到url，通过查询商品接口补齐
                mPurchaseInfo = purchase;
                getProductInfo(purchase, 0);
                return;
            }
            url = getOrderNotifyUrl(notifyPath);
        }
        final String orderNotifyUrl = url;
        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20140, orderId, 0, orderJson.toString(), orderNotifyUrl);
        final String failureMsg = "notify pay result failure";
        // Consumption happens only in the callbacks below, so a one-time purchase the server never
        // heard about stays owned and queryPurchases finds it again.
        NotifyPayResultAction.request(GooglePlayInterface.this, orderId,
                orderNotifyUrl, orderJson,
                signature, new NetResultCallback() {
                    @Override
                    void onSuccess(JSONObject json) {
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150, orderId, 0, json.toString(), orderJson.toString());
                        // Cleared at once, while the repay state and the 200 result are applied on
                        // the UI thread.
                        mIsPaying = false;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsRePaying = false;
                                mPurchaseInfo = null;
                                Map<String, String> resultMap = new HashMap<>();
                                // order_id comes from the current order when one exists, otherwise
                                // from the server order id chosen above.
                                resultMap.put("order_id", orderInfo != null ? orderInfo.get("order_id") : orderId);
                                resultMap.put("sku", purchase.getSkus().get(0));
                                sendResult(200, mGson.toJson(resultMap));
                            }
                        });
                        // One-time purchases are consumed so they can be bought again;
                        // subscriptions are only acknowledged. Either callback calls enterGame to
                        // look for the next unfinished purchase.
                        if (skuType.equals(BillingClient.SkuType.INAPP)) {
                            //可消耗
                            final ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s) {
                                    enterGame();
                                    Log.e("googleplay", "消耗成功");
                                }
                            });
                        } else {
                            //订阅商品
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            enterGame();
                                            Log.e("googleplay", "订阅成功");
                                        }
                                    });
                        }
                    }

                    @Override
                    void onFailure(int code, final String message) {
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150, orderId, code, message, orderJson.toString());
                        // A code of -1 is not retried: the purchase is consumed or acknowledged
                        // anyway and 201 is sent. A positive code retries while budget remains, so
                        // with retry starting at 3 the fourth failure gives up. Zero and other
                        // negative codes only record the event.
                        if (code == -1) {
                            // 1.返回-1时不再重试，直接消耗或确认
                            mIsRePaying = false;
                            mPurchaseInfo = null;
                            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                                //可消耗
                                final ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                        enterGame();
                                        Log.e("googleplay", "消耗成功");
                                    }
                                });
                            } else {
                                //订阅商品
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                enterGame();
                                                Log.e("googleplay", "订阅消耗成功");
                                            }
                                        });
                            }
                            // The game still receives 201, e.g. "notify pay result failure, -1 |
                            // msg".
                            sendResult(201, String.format("%s, %d | %s", failureMsg, code,
                                    message));
                        } else if (code > 0) {
                            // 2.通知服务器失败，重试
                            if (retry > 0) {
                                notifyPayResult(skuType, purchase, retry - 1);
                            } else {
                                // Giving up clears all payment state on the UI thread and then
                                // looks for unfinished purchases; the purchase is left unconsumed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsPaying = false;
                                        mIsRePaying = false;
                                        mPurchaseInfo = null;
                                        sendResult(201, String.format("%s, %d | %s", failureMsg,
                                                code, message));
                                        enterGame();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Checks the purchase signature but only records or logs the result; onPurchasesUpdated
     * repeats the check to decide whether to skip the purchase.
     */
    private void handlePurchase(Purchase purchase) {
        // Verify the purchase.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, "Got a purchase: " + purchase + "; but signature is bad. Skipping...", "支付异常");
            Log.e(TAG, "Got a purchase: ; but signature is bad. Skipping...");
            return;
        } else {
            Log.e(TAG, "Got a verified purchase: ");
        }
    }

    /**
     * Verifies against the base64EncodedPublicKey plugin property through Security.verifyPurchase;
     * an IOException from that check counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(getPropertie("base64EncodedPublicKey"), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * 是否支持订阅
     */
    public boolean areSubscriptionsSupported() {
        // Any response other than OK, e.g. FEATURE_NOT_SUPPORTED, is logged and returns false.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Consume
     */
    @YFunction(name = "consumeAsync")
    public void consumeAsync() {
        // Consumes every one-time purchase found by the last queryPurchases and does nothing
        // before one has been found. The lists stay in mMissedPurchase afterwards, and each
        // consume result is only logged.
        if (mMissedPurchase.size() > 0) {
            List<Purchase> purchases = mMissedPurchase.get(BillingClient.SkuType.INAPP);
            for (Purchase purchase : purchases) {
                final ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        Log.e("googleplay", "消耗成功");
                    }
                });
            }
        }
    }

    /**
     * 查询并处理漏单
     */
    @YFunction(name = "enterGame")
    public void enterGame() {
        // Nothing is queried before the first successful connection.
        if (!mIsInit) {
            return;
        }
        // The callback only logs the outcome; the resuming itself happens inside queryPurchases.
        queryPurchases(new MissedOrderCallback() {
            @Override
            public void onMissedOrderChecked(boolean missed) {
                Log.e("googleplay", missed ? "有漏单" : "无漏单");
            }
        });
    }

    /**
     * Opens the billing connection and runs onConnected, which may be null, only when setup
     * returns OK. A failed setup or a later disconnect clears mIsServiceConnected and reports
     * differently depending on whether init has finished and whether a purchase is running. A
     * running payment is ended with mIsPaying cleared.
     */
    public void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only an OK setup marks the service as connected; onResume and
                    // executeServiceRequest reconnect while this is false.
                    mIsServiceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    // The billing client is not ready. You can attempt to call
                    // `startConnection()` to reconnect the service.
                    mIsServiceConnected = false;
                    // Every failed setup sends 206 to the game; the recorded event says whether it
                    // broke a payment or the initial setup.
                    sendResult(206, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
                    if (mIsPaying) {
                        mIsPaying = false;
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 1, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(), "支付时异常");
                    } else {
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21170, "onBillingSetupFinished", 1, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(), "初始化失败");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsServiceConnected = false;
                // Before init completes, a disconnect counts as a failed init. After init it is a
                // failed payment if one is running, otherwise it is only recorded.
                if (!mIsInit) {
                    sendResult(206, "初始化失败");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21160, "onBillingServiceDisconnected", 1, "与GooglePlay断开连接", "初始化异常");
                } else if (mIsPaying) {
                    mIsPaying = false;
                    sendResult(201, "与GooglePlay断开连接");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, "与GooglePlay断开连接", "支付时异常");
                } else {
                    //长时间后台断开连接
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21160, "onBillingServiceDisconnected", 1, "与GooglePlay断开连接", "长时间后台断开连接");
                }
            }
        });
    }

    /**
     * Looks for owned purchases that were never finished, one-time products first. Subscriptions
     * are checked only when no one-time purchase is owned at all.
     */
    public void queryPurchases(final MissedOrderCallback callback) {
        // Query the purchase async
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                //INAPP-一次性商品  SUBS-订阅商品
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // The callback gets true once for each purchase visited, up to and
                        // including the first PURCHASED one.
                        if (list.size() > 0) {
                            //有漏单走回调，没漏单缓存单订阅数据
                            mMissedPurchase.put(BillingClient.SkuType.INAPP, list);
                            for (int i = 0; i < list.size(); i++) {
                                callback.onMissedOrderChecked(true);
                                Purchase purchase = list.get(i);
                                String orderId;
                                String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                if (accountId == null && TextUtils.isEmpty(accountId)) {
                                    orderId = purchase.getSkus().get(0);
                                } else {
                                    orderId = accountId;
                                }
                                //订单状态，已付款
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // A purchase carrying the order id set at launch is reported
                                    // at once; without it, the server must first say which product
                                    // the sku is.
                                    if (purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty()) {
                                        //刷新游戏补单处理流程
                                        notifyPayResult(BillingClient.SkuType.INAPP, purchase, MAX_NOTIFY_COUNT);
                                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120, orderId, 0, purchase.getSkus().get(0), "检查消耗型漏单" + list.size());
                                    } else {
                                        //订单通知地址为空时去下单接口穿透拿数据
                                        mPurchaseInfo = purchase;
                                        getProductInfo(purchase, 0);
                                    }
                                    // Handling stops after the first PURCHASED one-time purchase;
                                    // the rest wait for the next enterGame, which consume and
                                    // acknowledge trigger.
                                    return;
                                }
                            }
                        } else {
                            //没漏单，如果支持订阅，查询订阅商品
                            if (areSubscriptionsSupported()) {
                                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        if (list.size() > 0) {
                                            //有漏单走回调，没漏单缓存单订阅数据
                                            mMissedPurchase.put(BillingClient.SkuType.SUBS, list);
                                            // Subscriptions that are not PURCHASED are skipped;
                                            // the first PURCHASED one ends the loop.
                                            for (int i = 0; i < list.size(); i++) {
                                                Purchase purchase = list.get(i);
                                                String orderId;
                                                String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                                if (accountId == null && TextUtils.isEmpty(accountId)) {
                                                    orderId = purchase.getSkus().get(0);
                                                } else {
                                                    orderId = accountId;
                                                }
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                    //订阅商品不补单，缓存此数据，在游戏内重新购买时判断
                                                    mSubSkuMap.put(list.get(i).getSkus().get(0), purchase);
                                                    sendResult(GOOGLEPLAY_OWNED_SUB_SKU, list.get(i).getSkus().get(0));
                                                    //向服务器查询订阅订单状态
                                                    checkSubOrder(purchase, MAX_NOTIFY_COUNT, callback);
                                                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120, orderId, 0, purchase.getSkus().get(0), "检查订阅型漏单" + list.size());
                                                    return;
                                                }
                                            }
                                        } else {
                                            // No owned purchases of either type, so there is
                                            // nothing to resume.
                                            missProduct = null;
                                            callback.onMissedOrderChecked(false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the request now if connected; otherwise it reconnects and runs it only if setup
     * succeeds.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Posts a subscription purchase to the server's order-status URL. A reply whose code is 0
     * marks the purchase for re-payment and sends 208 with its sku, so the game's next pay() for
     * that sku re-reports it. Any other code does nothing, and a failed request reports a missed
     * order to the callback.
     */
    private void checkSubOrder(Purchase purchase, int maxNotifyCount, final MissedOrderCallback callback) {

        final String signature = purchase.getSignature();
        String orderId = "";
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }
        String url = getqueryOrderNotifyUrl();
        NotifyPayResultAction.request(GooglePlayInterface.this, orderId, url,
                jsonObject, signature, new NetResultCallback() {
                    @Override
                    void onSuccess(JSONObject json) {
                        // The code field is turned into text before parsing, so both 0 and "0"
                        // give 0.
                        Map<String, Object> map = getMap(String.valueOf(json));
                        int code = Integer.valueOf(String.valueOf(map.get("code")));
                        //code 为0时再走科目漏单
                        if (code == 0) {
                            // Setting mPurchaseInfo here makes the next pay() with this sku take
                            // the re-payment branch.
                            mIsRePaying = true;
                            mPurchaseInfo = purchase;
                            missProduct = null;
                            sendResult(GOOGLEPLAY_AUTOMATIC_ORDER, purchase.getSkus().get(0));
                            Logger.e(TAG, "检验订单");
                            callback.onMissedOrderChecked(false);
                        }
                    }

                    @Override
                    void onFailure(int code, final String message) {
                        // A failed status check counts as a missed order for the callback.
                        Logger.e(TAG, message);
                        missProduct = null;
                        callback.onMissedOrderChecked(true);
                    }
                });
    }

    /**
     * 处理补单逻辑
     */
    public void getProductInfo(final Purchase purchase, int index) {
        // Asks the trade server which product the purchase's sku maps to. On success the product
        // goes into missProduct, mIsRePaying is set and 208 is sent, so the game can call pay()
        // for it. The caller has already put the purchase in mPurchaseInfo, which pay() then
        // re-reports. An error only clears missProduct and records the event.
        HttpHelper httpHelper = new HttpHelper(getContext());
        // 得到计费点查询的url
        final String skuId = purchase.getSkus().get(index);
        // The GET query is built from the sku, app id, config id, this plugin's id, the role from
        // the last pay() and the current pay trace.
        String queryOrderUrl = YmnURLManagerV2.getHost("trade") + "/v2/checkfeecode?fee_code=" + skuId
                + "&app_id=" + AppConfig.getSdkAppId()
                + "&package_id=" + AppConfig.getConfigId()
                + "&platform_id=" + getPluginId()
                + "&role_id=" + roleID
                + "&trace=" + YmnDatafunSdk.getInstance().getPayTrace();
        httpHelper.setMethod(HttpHelper.METHOD_GET);
        httpHelper.createHttpRequest(queryOrderUrl, "", new HttpListener() {
            @Override
            public void onComplete(String result) {
                Log.e("googleplay", "onComplete");
                LinkedHashMap<String, String> productInfo = new LinkedHashMap<>();
                // Newline characters are removed before the reply is parsed as JSON.
                Map<String, Object> queryMap = getMap(result.replaceAll("\\n", ""));
                if (queryMap.get("product_price") != null) {
                    // The price arrives in hundredths and is divided by 100, e.g. 699 becomes
                    // "6.99".
                    double amount = Double.parseDouble(queryMap.get("product_price").toString());//价格以分返回
                    productInfo.put("product_price", String.valueOf(amount / 100));
                }

                // product_id must be present, while price and name are optional.
                productInfo.put("product_id", queryMap.get("product_id").toString());
                if (queryMap.get("product_name") != null) {
                    productInfo.put("product_name", queryMap.get("product_name").toString());
                }
                mIsRePaying = true;
                missProduct = productInfo;
                // The game receives the map's toString form, e.g. {product_price=6.99,
                // product_id=p1}, not JSON.
                sendResult(GOOGLEPLAY_AUTOMATIC_ORDER, productInfo.toString());
                YmnDatafunSdk.getInstance().getPayEvent().payCustomCallEvent(21150, skuId, queryOrderUrl, "--获取漏单的商品信息----" + mGson.toJson(productInfo));

            }

            @Override
            public void onError(int code, String msg) {
                Log.e("googleplay", "onError");
                missProduct = null;
                YmnDatafunSdk.getInstance().getPayEvent().payCustomCallEvent(21150, skuId, queryOrderUrl, "--获取漏单的商品信息----" + msg);
            }
        });
    }

    /**
     * json字符串转Map
     **/
    public static Map<String, Object> getMap(String jsonString) {
        // Copies the top-level keys of a JSON object into a map. Nested objects and arrays stay as
        // org.json values, and a parse failure returns null.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);

            Iterator<String> keyIterator = jsonObject.keys();
            String key;
            Object value;
            Map<String, Object> valueMap = new HashMap<String, Object>();

            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getPluginId() {
        return "30016";
    }

    @Override
    public int getPluginVersion() {
        return 32;
    }

    @Override
    public String getPluginName() {
        return "googleplay";
    }

    /**
     * sdk版本号
     */
    @Override
    public String getSdkVersion() {
        return "4.0.0";
    }

    /**
     * Builds the full notify URL for a purchase: the current order's platform_notify_url when set,
     * otherwise the trade host followed by notifyPath, e.g. host + /a/b.
     */
    public String getOrderNotifyUrl(String notifyPath) {
        if (orderInfo != null) {
            // 使用订单中的通知地址
            String notifyUrl = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(notifyUrl)) {
                return notifyUrl;
            }
        }
        return YmnURLManagerV2.getHost("trade") + notifyPath;
    }

    //服务器状态查询接口地址
    public String getqueryOrderNotifyUrl() {
        // 使用订单中的通知地址
        if (orderInfo != null) {
            String notifyUrl = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(notifyUrl)) {
                return notifyUrl;
            }
        }
        // Without an order notify URL, falls back to the fixed queryOrder endpoint on the trade
        // host, which checkSubOrder uses.
        return String.format("%s/v1/notify/googleplayPayNotify/queryOrder", YmnURLManagerV2.getHost("trade"));
    }

    //监听支付调用
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Receives every purchase started by launchBillingFlow. Verified PURCHASED items go to
        // notifyPayResult; a pending state ends the payment with 207, other states and failures
        // with 201, and a cancel with 202.
        int responseCode = billingResult.getResponseCode();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String orderId;
                String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                // orderId here only labels the recorded events.
                if (accountId == null && TextUtils.isEmpty(accountId)) {
                    orderId = getOrderId();
                } else {
                    orderId = accountId;
                }
                handlePurchase(purchase);
                // A bad signature skips only this purchase; the rest of the list is still
                // processed.
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    mIsPaying = false;
                    sendResult(201, "purchase signature error");
                    continue;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    //确认消耗
                    String type = mIsSub ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderId, 0, purchase.getSkus().get(0), "google支付成功");
                    notifyPayResult(type, purchase, MAX_NOTIFY_COUNT);

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    mIsPaying = false;
                    // A pending purchase is neither reported nor consumed here; queryPurchases
                    // handles it only once its state is PURCHASED.
                    sendResult(207, "Pending");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderId, 207, purchase.getSkus().get(0), "google支付其他状态---PENDING");

                } else {
                    mIsPaying = false;
                    sendResult(201, "UNSPECIFIED");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderId, 201, purchase.getSkus().get(0), "google支付其他状态---UNSPECIFIED_STATE" + purchase.getPurchaseState());

                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            mIsPaying = false;
            // Handle an error caused by a user cancelling the purchase flow.
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping" + getOrderId());
            sendResult(202, "用户取消");
            // A cancel also triggers a search for unfinished purchases.
            enterGame();
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 202, billingResult.getDebugMessage(), "用户取消");

        } else {
            mIsPaying = false;
            String message = billingResult.getDebugMessage();
            // Names the code for the log and event, and codes not listed keep the debug message.
            // ITEM_ALREADY_OWNED also runs enterGame, so the owned, unconsumed item is looked up
            // and resumed.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.ERROR:
                    message = "ERROR";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    message = "SERVICE_DISCONNECTED";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    message = "FEATURE_NOT_SUPPORTED";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    message = "BILLING_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    message = "DEVELOPER_ERROR";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    message = "ITEM_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    enterGame();
                    message = "ITEM_ALREADY_OWNED";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    message = "ITEM_NOT_OWNED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    message = "SERVICE_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    message = "SERVICE_TIMEOUT";
                    break;
            }
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: "
                    + billingResult.getResponseCode()
                    + "Message__" + message + getOrderId());
            // The game gets the raw response code and debug message joined by a bar; the mapped
            // name goes only to the log and event.
            sendResult(201, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(), "支付异常" + message);
        }
    }

}
