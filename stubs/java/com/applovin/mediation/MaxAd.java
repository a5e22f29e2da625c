// Stand-in for AppLovin MAX's MaxAd: one shown or loaded ad of an ad unit. The stand-in network
// pays nothing, so its revenue is 0.
package com.applovin.mediation;

public final class MaxAd {
    public static final String NETWORK_NAME = "StandIn";

    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public double getRevenue() {
        return 0;
    }

    public String getNetworkName() {
        return NETWORK_NAME;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No placement is set on the stand-in's ads. */
    public String getPlacement() {
        return null;
    }
}
