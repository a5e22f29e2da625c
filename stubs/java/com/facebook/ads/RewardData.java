// Stand-in for Facebook Audience Network's RewardData: the user and reward an ad is shown for.
package com.facebook.ads;

public final class RewardData {
    private final String userId;
    private final String currency;
    private final int amount;

    public RewardData(String userId, String currency, int amount) {
        this.userId = userId;
        this.currency = currency;
        this.amount = amount;
    }
}
