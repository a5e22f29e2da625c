// Stand-in for Facebook Audience Network's AudienceNetworkAds: the SDK start; ads load only after
// it.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
