// Stand-in for Google Play Billing's SkuDetails: a product read from its JSON text
// ("productId", "type").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonText) throws JSONException {
        json = new JSONObject(jsonText);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type", BillingClient.SkuType.INAPP);
    }
}
