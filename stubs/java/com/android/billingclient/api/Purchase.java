// Stand-in for Google Play Billing's Purchase: a purchase read from its original JSON
// ("productId" or "productIds", "purchaseToken", "purchaseState" 1 purchased / 2 pending,
// "obfuscatedAccountId", "obfuscatedProfileId") and its signature. One that ends a billing flow
// without ids of its own reports the flow's, as Play records them.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /** Set by BillingClient.launchBillingFlow: the ids the flow that ended with it was opened with. */
    AccountIdentifiers flowIds;
    /** Set by BillingClient.acknowledgePurchase. */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState")) {
            case 1:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        if (flowIds != null && !json.has("obfuscatedAccountId") && !json.has("obfuscatedProfileId")) {
            return flowIds;
        }
        return new AccountIdentifiers(text("obfuscatedAccountId"), text("obfuscatedProfileId"));
    }

    /** True once the store has acknowledged it. */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    private String text(String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
