// Stand-in for Facebook Audience Network's InterstitialAd: loading always fills once the SDK is
// started, and showing a loaded ad plays it through to its reward. Callbacks are posted to the
// main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialLoadAdConfig config;
    private boolean loaded;

    /**
     * The context is ignored here; the real ad uses it to open its full-screen activity.
     */
    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(final InterstitialLoadAdConfig loadConfig) {
        config = loadConfig;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!AudienceNetworkAds.initialized) {
                    loadConfig.adListener.onError(InterstitialAd.this, new AdError(1001, "SDK not initialized"));
                    return;
                }
                loaded = true;
                loadConfig.adListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** A stand-in ad never expires. */
    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final InterstitialLoadAdConfig shown = config;
        // Displayed, impression, reward and dismissed run back to back in one task; the real ad is
        // dismissed only when the user closes it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shown.adListener.onInterstitialDisplayed(InterstitialAd.this);
                shown.adListener.onLoggingImpression(InterstitialAd.this);
                if (shown.rewardedAdListener != null) {
                    shown.rewardedAdListener.onRewardedAdCompleted();
                }
                shown.adListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void destroy() {
        loaded = false;
    }

    /** What one load is made with. */
    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener adListener;
        final RewardedAdListener rewardedAdListener;
        final RewardData rewardData;

        InterstitialLoadAdConfig(InterstitialAdListener adListener,
                                 RewardedAdListener rewardedAdListener, RewardData rewardData) {
            this.adListener = adListener;
            this.rewardedAdListener = rewardedAdListener;
            this.rewardData = rewardData;
        }
    }

    public final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener adListener;
        private RewardedAdListener rewardedAdListener;
        private RewardData rewardData;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            adListener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withRewardedAdListener(RewardedAdListener listener) {
            rewardedAdListener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withRewardData(RewardData data) {
            rewardData = data;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(adListener, rewardedAdListener, rewardData);
        }
    }
}
