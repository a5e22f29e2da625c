// Stand-in for Google Play Billing's BillingClient: a local store that answers unpaid unless test
// code hands it a purchase. Every callback is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Test hook: the code every startConnection answers with. */
    public static int setupResponseCode = BillingResponseCode.OK;
    /** Test hook: the purchase the next billing flow ends with; null means the user cancels. */
    public static Purchase nextPurchase;
    /** Owned purchases by SkuType; tests may add to them, main code never does. */
    public static final Map<String, List<Purchase>> owned = new HashMap<>();

    static {
        reset();
    }

    /** Test hook: back to a connected, unpaid store with nothing owned. */
    public static void reset() {
        setupResponseCode = BillingResponseCode.OK;
        nextPurchase = null;
        owned.put(SkuType.INAPP, new ArrayList<Purchase>());
        owned.put(SkuType.SUBS, new ArrayList<Purchase>());
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = setupResponseCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = code == BillingResponseCode.OK;
                stateListener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "Billing setup failed"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Opens the (stand-in) purchase screen. It ends with the handed-in purchase, or a cancel when
     * none was handed in, or ITEM_ALREADY_OWNED when that SKU is still owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        final String type = params.skuDetails.getType();
        boolean alreadyOwned = false;
        for (Purchase held : owned.get(type)) {
            alreadyOwned |= held.getSkus().contains(params.skuDetails.getSku());
        }
        final Purchase purchase = alreadyOwned ? null : nextPurchase;
        if (!alreadyOwned) {
            nextPurchase = null;
            if (purchase != null) {
                purchase.flowIds = new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId);
            }
        }
        final boolean refused = alreadyOwned;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (refused) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
                } else if (purchase == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    owned.get(type).add(purchase);
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> list = new ArrayList<>(owned.get(skuType));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean removed = false;
                for (Iterator<Purchase> it = owned.get(SkuType.INAPP).iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                        it.remove();
                        removed = true;
                    }
                }
                consumeListener.onConsumeResponse(result(removed), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener ackListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                for (List<Purchase> list : owned.values()) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                            purchase.acknowledged = true;
                            found = true;
                        }
                    }
                }
                ackListener.onAcknowledgePurchaseResponse(result(found));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult result(boolean owned) {
        return owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
