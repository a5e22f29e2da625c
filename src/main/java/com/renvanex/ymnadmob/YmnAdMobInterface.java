/*
 * Bridges three ad SDKs into one plugin that reports every ad event as a numeric result code
 * through sendResult. Rewarded video comes from AppLovin MAX, interstitials from Facebook Audience
 * Network, and the offerwall from IronSource. onInit starts all three: the first rewarded load
 * waits for the MAX initialization callback, while the Facebook interstitial load and the
 * offerwall listener are set up at once. Rewarded ads move through shared state: initRewardedAd
 * guards with isRewardRequesting, createRewardedAd registers a loaded ad in mRewardedVideoAd, and
 * showRewardAd removes it until the reload after closing puts it back. Request milestones and MAX
 * ad revenue are logged to AppsFlyer.
 */
package com.renvanex.ymnadmob;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerLib;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedAdListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class YmnAdMobInterface extends YmnPluginWrapper {

    private final String TAG = "YMNADMOB";
    /**
     * Result codes fall into groups: interstitial 12300–12306 plus 12328 for its reward, rewarded
     * video 12307–12314, banner 12320–12327, and offerwall 12330–12332; whoever receives
     * sendResult tells events apart by these values alone.
     */
    private final static int YMNADMOB_BANNER_REQUEST_SUCCESS = 12320; //banner 广告加载成功
    private final static int YMNADMOB_BANNER_REQUEST_ERROR = 12321; // banner 广告加载失败
    private final static int YMNADMOB_BANNER_DISPLAYED = 12322; //banner 广告显示完成
    private final static int YMNADMOB_BANNER_CLOSED = 12323; //banner 广告关闭
    private final static int YMNADMOB_BANNER_CLICKED = 12324; //banner 广告被点击
    private final static int YMNADMOB_BANNER_READY = 12326; //banner广告准备完毕
    private final static int YMNADMOB_BANNER_UNREADY = 12327; //banner广告未准备完毕

    private final static int YMNADMOB_REWARD_REQUEST_SUCCESS = 12307; //视频广告加载成功
    private final static int YMNADMOB_REWARD_REQUEST_ERROR = 12308; //视频广告加载失败
    private final static int YMNADMOB_REWARD_DISPLAYED = 12309; //视频广告打开
    private final static int YMNADMOB_REWARD_CLOSED = 12310; //视频广告关闭
    private final static int YMNADMOB_REWARD_CLICKED = 12311; //视频广告被点击
    private final static int YMNADMOB_REWARD_GETREWARD = 12312; //视频广告显示完成
    private final static int YMNADMOB_REWARD_READY = 12313; //视频广告准备完毕
    private final static int YMNADMOB_REWARD_UNREADY = 12314; //视频广告未准备完毕

    private final static int YMNADMOB_INTERSTITIAL_REQUEST_SUCCESS = 12300; //interstitial广告请求成功
    private final static int YMNADMOB_INTERSTITIAL_REQUEST_FAIL = 12301; //interstitial广告请求失败
    private final static int YMNADMOB_INTERSTITIAL_CLOSE = 12302; //interstitial广告关闭
    private final static int YMNADMOB_INTERSTITIAL_DISPLAYED = 12303; //interstitial广告弹出
    private final static int YMNADMOB_INTERSTITIAL_CLICKED = 12304; //interstitial广告点击
    private final static int YMNADMOB_INTERSTITIAL_READY = 12305; //interstitial准备完毕
    private final static int YMNADMOB_INTERSTITIAL_UNREADY = 12306; //interstitial未准备完毕
    private final static int YMNADMOB_INTERSTITIAL_GETREWARD = 12328; //interstitial广告完成

    private final static int YMNADMOB_OFFERWALL_READY = 12330; //offerwall准备完毕
    private final static int YMNADMOB_OFFERWALL_UNREADY = 12331; //offerwall未准备完毕
    private final static int YMNADMOB_OFFERWALL_GET_CREDITS = 12332; //offerwall领取积分成功

    /**
     * isOfferwallAvailable is written only by the IronSource listener and read by
     * ymnfan_is_offerwall_ad_ready.
     */
    private boolean isRequestedBannar = false;
    private boolean isBannarSuccess = false;
    private boolean isOfferwallAvailable = false;

    /**
     * Maps a rewarded placement to an ad that has finished loading; a key holding null means that
     * ad was handed to showAd and has not reloaded yet.
     */
    private Map<String, MaxRewardedAd> mRewardedVideoAd = new HashMap<String, MaxRewardedAd>();
    /**
     * Placements are tried by index in initRewardedAd, starting at 0, and scanned from the last
     * entry back to the first when checking or showing.
     */
    private List<String> rewardIds = new ArrayList<String>(){{
        add("YOUR_MAX_AD_UNIT_ID");
    }};



    @Override
    public String getPluginId() {
        return "67";
    }


    @Override
    public String getPluginName() {
        return "ymnadmob";
    }

    @Override
    public int getPluginVersion() {
        return 5;
    }


    @Override
    public String getSdkVersion() {
        return "17.1.1";
    }

    /**
     * Sets MAX as the mediation provider and turns on verbose logging before initializeSdk, so
     * both are in place when the SDK starts.
     */
    @Override
    public void onInit(Context context) {
        super.onInit(context);

        //广告初始化
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.getInstance( context ).getSettings().setVerboseLogging( true );
        AppLovinSdk.initializeSdk( context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            // AppLovin SDK is initialized, start loading ads

            setInited(true);
            // The inited and initing flags change only inside the SDK callback, so they cannot
            // report ready before MAX has finished.
            setIniting(false);

            // The first rewarded request is deferred until initialization completes, because
            // loading a MAX ad before then would find the SDK not ready.
            tryRunOnUiThreadOrJustRun(new Runnable() {
                @Override
                public void run() {
                    initRewardedAd(0);
                }
            });
            }
        } );

        // Audience Network initialization is not awaited; the interstitial load on the next line
        // starts right after it.
        AudienceNetworkAds.initialize(context);

        createFbInterstitialAd("YOUR_FB_PLACEMENT_ID");

        // The IronSource listener must be in place before any offerwall callback arrives, or
        // availability and credits would be lost.
        setOfferwallListener();
    }

    /**
     * Created once by createFbInterstitialAd and reused for every later load, show and readiness
     * check.
     */
    InterstitialAd fbInterstitialAd;

    /**
     * Built together with fbInterstitialAd and reused for each loadAd, so the listeners and reward
     * data are attached only once.
     */
    InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig;

    /**
     * Builds the Facebook interstitial and its load config the first time, then reloads on every
     * call. A second call after a successful load sends another request with the same config, so
     * the listener reports REQUEST_SUCCESS or REQUEST_FAIL again and a new request_interstitial
     * event is logged.
     */
    public void createFbInterstitialAd(String placementId) {
        if(fbInterstitialAd == null) {

            // placementId is read only when the ad object is first created, so later calls with a
            // different id still load the first placement.
            fbInterstitialAd = new InterstitialAd(getActivity(), placementId);

            // Set listeners for the Interstitial Ad
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                    Log.v(TAG, "FbInterstitialAd onInterstitialDisplayed");
                    sendResult(YMNADMOB_INTERSTITIAL_DISPLAYED, "onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.v(TAG, "FbInterstitialAd onInterstitialDismissed");
                    sendResult(YMNADMOB_INTERSTITIAL_CLOSE, "onInterstitialDismissed");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.v(TAG, "FbInterstitialAd onError");
                    // Any Facebook error, whether from loading or showing, is reported as
                    // REQUEST_FAIL and is not retried here; the next load happens only when
                    // createFbInterstitialAd is called again.
                    sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "onError");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.v(TAG, "FbInterstitialAd onAdLoaded");
                    sendResult(YMNADMOB_INTERSTITIAL_REQUEST_SUCCESS, "onAdLoaded");

                    //events
                    onRequestEvent("request_interstitial_success", "", 0);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.v(TAG, "FbInterstitialAd onAdClicked");
                    sendResult(YMNADMOB_INTERSTITIAL_CLICKED, "onAdClicked");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.v(TAG, "FbInterstitialAd onLoggingImpression");
                }
            };

            // Set the reward data to be passed to the server
            RewardData rewardData = new RewardData("YOUR_USER_ID", "eggs", 6);

            // Build the load config for the interstitial ad
            interstitialLoadAdConfig = fbInterstitialAd
                    .buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .withRewardedAdListener(new RewardedAdListener() {
                        // Of the three server-side reward callbacks, only onRewardedAdCompleted
                        // produces a result code (INTERSTITIAL_GETREWARD); the other two only
                        // write to the log.
                        @Override
                        public void onRewardedAdServerSucceeded() {
                            Log.v(TAG, "FbInterstitialAd onRewardedAdServerSucceeded");
                        }

                        @Override
                        public void onRewardedAdCompleted() {
                            Log.v(TAG, "FbInterstitialAd onRewardedAdCompleted");
                            sendResult(YMNADMOB_INTERSTITIAL_GETREWARD, "onRewardedAdCompleted");
                        }

                        @Override
                        public void onRewardedAdServerFailed() {
                            Log.v(TAG, "FbInterstitialAd onRewardedAdServerFailed");
                        }
                    })
                    .withRewardData(rewardData)
                    .build();
        }

        // Reached on every call, including the first, so creating and loading always happen
        // together.
        fbInterstitialAd.loadAd(interstitialLoadAdConfig);

        onRequestEvent("request_interstitial", "", 0);
    }


    private MaxInterstitialAd mInterstitialAd;
    /**
     * MAX interstitial with its own retry loop: a load failure retries after 5000 ms, a display
     * failure reloads at once, and closing reloads so that a fresh ad is waiting for the next
     * show.
     */
    public void createInterstitialAd(String placement) {
        if(mInterstitialAd == null) {
            mInterstitialAd = new MaxInterstitialAd(placement, getActivity());
            mInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd maxAd) {
                    Log.e(TAG, "Max插屏加载成功");
                    sendResult(YMNADMOB_INTERSTITIAL_REQUEST_SUCCESS, "Max插屏加载成功");
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
                    sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "Request fail | " + maxError);

                    // The delayed retry calls loadAd on the same instance; if it fails again, this
                    // callback schedules another retry, so failures repeat every 5 seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.loadAd();
                        }
                    }, 5000);
                }

                @Override
                public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
                    sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "Display fail | " + maxError);

                    mInterstitialAd.loadAd();
                }

                @Override
                public void onAdDisplayed(final MaxAd maxAd) {
                    Log.e(TAG, "Max插屏广告展示");
                    sendResult(YMNADMOB_INTERSTITIAL_DISPLAYED, "Max插屏广告展示");

                }

                @Override
                public void onAdClicked(final MaxAd maxAd) {
                    Log.e(TAG, "点击了Max插屏广告");
                    sendResult(YMNADMOB_INTERSTITIAL_CLICKED, "点击了Max插屏广告");
                }

                @Override
                public void onAdHidden(final MaxAd maxAd) {
                    Log.e(TAG, "Max插屏广告展示");
                    sendResult(YMNADMOB_INTERSTITIAL_CLOSE, "Max插屏广告展示");

                    mInterstitialAd.loadAd();
                }
            });
        }

        // Skips the request when an ad is already ready, so repeated calls do not throw away a
        // loaded ad.
        if(!mInterstitialAd.isReady())
        mInterstitialAd.loadAd();
    }


    private MaxRewardedAd rewardedAd;

    /**
     * Set by initRewardedAd and cleared only when a load succeeds or fails, so at most one request
     * started through initRewardedAd is in flight at a time.
     */
    private boolean isRewardRequesting = false;

    /**
     * Gets the MAX rewarded instance for the placement, attaches a fresh listener and revenue
     * listener, and starts loading. The rewardedAd field is overwritten on each call, and the
     * callbacks below reload through that field, so they act on the most recently created ad.
     */
    public MaxRewardedAd createRewardedAd(final int index, final String placement) {
        onRequestEvent("request_rewardad", placement, index);
        Log.v(TAG, "request placement = " + placement + " index = " + index);

        rewardedAd = MaxRewardedAd.getInstance(placement, getActivity());
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(final MaxAd maxAd) {
                onRequestEvent("request_rewardad_success", placement, index);

                Log.e(TAG, "onRewardedVideoAdLoaded");
                sendResult(YMNADMOB_REWARD_REQUEST_SUCCESS, "Max奖励式广告加载成功");

                // The ad enters the map only after it has loaded, which is what lets readiness
                // checks treat a present entry as showable once isReady agrees.
                mRewardedVideoAd.put(placement, rewardedAd);
                isRewardRequesting = false;
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
                Log.e(TAG, "Max奖励式广告加载失败");
                isRewardRequesting = false;

                sendResult(YMNADMOB_REWARD_REQUEST_ERROR, "Max奖励式广告加载失败");

                // This retry calls loadAd directly and leaves isRewardRequesting false, so
                // initRewardedAd may start a parallel request during the 3-second wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rewardedAd.loadAd();
                    }
                },3000);
            }

            @Override
            public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
                Log.e(TAG, "Max奖励式广告加载失败");

                // A display failure is reported as UNREADY, not as a request error, and the ad is
                // reloaded immediately with no delay.
                sendResult(YMNADMOB_REWARD_UNREADY, "Max奖励式广告加载失败");
                rewardedAd.loadAd();
            }

            @Override
            public void onAdDisplayed(final MaxAd maxAd) {
                Log.e(TAG, "onAdDisplayed");
            }

            @Override
            public void onAdHidden(final MaxAd maxAd) {
                Log.e(TAG, "关闭了Max奖励式广告");
                sendResult(YMNADMOB_REWARD_CLOSED, "关闭了Max奖励式广告");

                // Reloading after close is what refills the map entry that showRewardAd nulled:
                // the new onAdLoaded puts the ad back under the same placement.
                rewardedAd.loadAd();
            }

            @Override
            public void onAdClicked(final MaxAd maxAd) {
                Log.e(TAG, "点击了Max奖励式广告");
                sendResult(YMNADMOB_REWARD_CLICKED, "点击了Max奖励式广告");

            }

            @Override
            public void onRewardedVideoStarted(final MaxAd maxAd) {
                Log.e(TAG, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted(final MaxAd maxAd) {
                Log.e(TAG, "onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
                Log.e(TAG, "看完了Max奖励式广告,获得奖励");
                // Only onUserRewarded produces GETREWARD; onRewardedVideoCompleted above only
                // logs, so a finished video without a granted reward sends no code.
                sendResult(YMNADMOB_REWARD_GETREWARD, "看完了Max奖励式广告,获得奖励");
            }
        });

        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                Log.e(TAG, "onAdRevenuePaid Revenue = " + maxAd.getRevenue()
                        + " AdRevenueNetwork = " + maxAd.getNetworkName()
                        + " AdRevenueUnit = " + maxAd.getAdUnitId()
                        + " AdRevenuePlacement = " + maxAd.getPlacement());

                Map<String, Object> eventValues = new HashMap<String, Object>();
                // Revenue is sent as MAX reports it, labelled USD, together with network, ad unit
                // and placement, so revenue can be split by source in AppsFlyer.
                eventValues.put("af_revenue", maxAd.getRevenue());
                eventValues.put("af_currency", "USD");

                eventValues.put("AdRevenueNetwork", maxAd.getNetworkName());
                eventValues.put("AdRevenueUnit", maxAd.getAdUnitId());
                eventValues.put("AdRevenuePlacement", maxAd.getPlacement());
                AppsFlyerLib.getInstance().logEvent(getActivity().getApplicationContext(), "bf_ad_revenue", eventValues);
            }
        });

        rewardedAd.loadAd();

        return rewardedAd;

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The Facebook ad and the MAX ads are destroyed before the base class tears down, so
        // their pending retries load nothing.
        if(fbInterstitialAd != null) fbInterstitialAd.destroy();
        // The MAX interstitial and rewarded ads are destroyed only if they were created; the
        // rewarded one is whichever createRewardedAd made last.
        if(mInterstitialAd != null) mInterstitialAd.destroy();
        if(rewardedAd != null) rewardedAd.destroy();
        super.onDestroy();
    }

    /**
     * Walks rewardIds from the end and reports READY for the first placement whose stored ad is
     * ready. For example, right after showRewardAd the entry is null, so the result is UNREADY
     * until the reload's onAdLoaded stores the ad again.
     */
    @YFunction(name = "ymnadmob_is_reward_ad_ready")
    public void ymnfan_is_reward_ad_ready() {
        for(int i = rewardIds.size() - 1; i >= 0; i --) {
            String placement = rewardIds.get(i);
            MaxRewardedAd ad = mRewardedVideoAd.get(placement);
            if(ad != null && ad.isReady()) {
                sendResult(YMNADMOB_REWARD_READY, "AdMob奖励广告准备完毕");
                return;
            }
        }

        sendResult(YMNADMOB_REWARD_UNREADY, "AdMob奖励广告未准备完毕");
    }

    /**
     * Always starts from index 0, so a request goes through the same guards as the one made after
     * SDK initialization.
     */
    @YFunction(name = "ymnadmob_request_reward_ad")
    public void ymnfan_request_reward_ad(final String unused) {
        initRewardedAd(0);
    }

    /**
     * Starts a rewarded load for rewardIds[index] unless one is already in flight, the index is
     * out of range, the entry is null, or that placement already holds a ready ad. With one
     * placement, initRewardedAd(0) loads it and initRewardedAd(1) returns at once because 1 >= 1.
     * Every early exit after the flag is set clears it again, so a rejected call never blocks
     * later requests.
     */
    public void initRewardedAd(final int index)
    {
        if(isRewardRequesting)
        {
            return;
        }
        isRewardRequesting = true;
        if(index >= rewardIds.size())
        {
            isRewardRequesting = false;
            return;
        }
        if(rewardIds.get(index) == null)
        {
            isRewardRequesting = false;
            return;
        }
        String placement = rewardIds.get(index);
        MaxRewardedAd ad = mRewardedVideoAd.get(placement);
        // A ready ad needs no new request, which also keeps a second request from replacing the
        // listeners on an ad that is waiting to be shown.
        if(ad != null && ad.isReady()) {
        	isRewardRequesting = false;
            return;
        }
        createRewardedAd(index, placement);
    }

    /**
     * Shows the first ready ad found scanning from the last placement back, or reports UNREADY
     * when none is ready.
     */
    public void showRewardAd() {
        for(int i = rewardIds.size() - 1; i >= 0; i --) {
            String placement = rewardIds.get(i);
            MaxRewardedAd ad = mRewardedVideoAd.get(placement);
            if(ad != null && ad.isReady()) {
                // The entry is cleared before showAd so that readiness checks and further show
                // calls made during playback report UNREADY rather than trying to show the same ad
                // twice.
                mRewardedVideoAd.put(placement, null);

                Log.v(TAG, "show placement = " + placement + " index = " + i);
                ad.showAd();
                return;
            }
        }

        sendResult(YMNADMOB_REWARD_UNREADY, "AdMob奖励广告未准备完毕");
    }


    @YFunction(name = "ymnadmob_request_banner_ad")
    public void requestBannerAd(String unused) {
    }

    @YFunction(name = "ymnadmob_show_banner_ad")
    public void showBannerAd() {
    }

    @YFunction(name = "ymnadmob_hide_banner_ad")
    public void hideBannerAd() {

    }

    /**
     * Reports from isBannarSuccess alone; the banner request, show and hide functions above do not
     * change it.
     */
    @YFunction(name = "ymnadmob_is_banner_ad_ready")
    public void isBannerAdReady() {
        if (isBannarSuccess) {
            sendResult(YMNADMOB_BANNER_READY, "admobbannar准备完毕");

        } else {
            sendResult(YMNADMOB_BANNER_UNREADY, "admobbannar未准备完毕");
        }
    }

    /**
     * Always reloads the fixed Facebook placement through createFbInterstitialAd; the MAX
     * interstitial path is not touched here.
     */
    @YFunction(name = "ymnadmob_request_interstitial_ad")
    public void ymnadmob_request_interstitial_ad(String placement) {
        createFbInterstitialAd("YOUR_FB_PLACEMENT_ID");
    }

    /**
     * Shows only an ad that has loaded and has not been invalidated; the outcome then arrives
     * through the Facebook listener as DISPLAYED, CLOSE or REQUEST_FAIL, and the UNREADY code is
     * sent only from this method.
     */
    @YFunction(name = "ymnadmob_show_interstitial_ad")
    public void ymnadmob_show_interstitial_ad() {
        if(fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
            fbInterstitialAd.show();
        } else {
            sendResult(YMNADMOB_INTERSTITIAL_UNREADY, "AdMob插屏广告未准备完毕");
        }
    }

    @YFunction(name = "ymnadmob_is_interstitial_ad_ready")
    public void ymnadmob_is_interstitial_ad_ready() {
        if(fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && !fbInterstitialAd.isAdInvalidated()) {
            sendResult(YMNADMOB_INTERSTITIAL_READY, "AdMob插屏广告准备完毕");
        } else {
            sendResult(YMNADMOB_INTERSTITIAL_UNREADY, "AdMob插屏广告未准备完毕");
        }
    }

    // 仅IronSource展示
    @YFunction(name = "ymnadmob_show_offerwall_ad")
    public void ymnadmob_show_offerwall_ad() {
        // Gives no direct result; availability and credits come back through the listener
        // registered in setOfferwallListener.
        IronSource.showOfferwall();

    }

    @YFunction(name = "ymnadmob_show_reward_ad")
    public void ymnadmob_show_reward_ad() {
        showRewardAd();
    }

    /**
     * Answers from the last availability value IronSource pushed; before the first push it is
     * false, so the answer is UNREADY.
     */
    @YFunction(name = "ymnfan_is_offerwall_ad_ready")
    public void ymnfan_is_offerwall_ad_ready() {
        if (isOfferwallAvailable) {
            sendResult(YMNADMOB_OFFERWALL_READY, "Ironsource offerwall ready");
        } else {
            sendResult(YMNADMOB_OFFERWALL_UNREADY, "Ironsource offerwall unready");
        }
    }


    /**
     * Mirrors IronSource availability into isOfferwallAvailable and turns each credit grant into
     * an OFFERWALL_GET_CREDITS result. Open, close and failure callbacks send no result codes.
     */
    public void setOfferwallListener() {
        IronSource.setOfferwallListener(new OfferwallListener() {
            /**
             * Invoked when there is a change in the Offerwall availability status.
             *
             * @param available - true when Offerwall is available for the user
             * to launch, false when it isn't.
             */
            @Override
            public void onOfferwallAvailable(boolean available) {
                isOfferwallAvailable = available;
            }

            /**
             * Invoked when the Offerwall successfully loads for the user.
             */
            @Override
            public void onOfferwallOpened() {
            }

            /**
             * Invoked when the method 'showOfferwall' is called and the OfferWall fails to load.
             *
             * @param error - A IronSourceError Object which represents the reason of 'showOffer
             *              wall' failure.
             */
            @Override
            public void onOfferwallShowFailed(IronSourceError error) {
            }

            /**
             * Invoked when the user is about to return to the application after closing
             * the Offerwall.
             */
            @Override
            public void onOfferwallClosed() {

            }

            /**
             * @param credits - the credits granted to the user
             * @param totalCredits - the user's total credits
             * @param hasNext - whether more credits are pending
             * @return boolean - A boolean value - true if the event was handled successfully,
             * otherwise false.
             */
            @Override
            public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean hasNext) {
                //Offerwall积分发放回调, 在这里可以处理积分发放逻辑
                sendResult(YMNADMOB_OFFERWALL_GET_CREDITS, String.valueOf(credits));
                // The payload is the credits granted in this callback, not totalCredits; for
                // example, a grant of 50 sends the string "50".
                return true;
            }

            /**
             * Invoked when the method 'getOfferwallCredits' fails to retrieve
             * the user's credit balance info.
             *
             * @param error - A IronSourceError object which represents the reason of 'getOfferwallCredits'
             *              failure.
             */
            @Override
            public void onGetOfferwallCreditsFailed(com.ironsource.mediationsdk.logger.IronSourceError error) {
            }
        });
    }


    /*
     * 事件发送(第三方)
     */
    public void onRequestEvent(String event, String placement, int index) {
        // Only the event name is recorded; the value map passed to AppsFlyer is empty, and the
        // context comes from the current activity, so this needs getActivity() to return one.
        HashMap<String, Object> eventValues = new HashMap<>();

        AppsFlyerLib.getInstance().logEvent(getActivity().getApplicationContext(), event, eventValues);
    }
}
