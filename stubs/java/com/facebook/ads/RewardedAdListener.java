// Stand-in for Facebook Audience Network's RewardedAdListener: the reward of a rewarded ad.
package com.facebook.ads;

public interface RewardedAdListener {
    void onRewardedAdServerSucceeded();

    void onRewardedAdCompleted();

    void onRewardedAdServerFailed();
}
