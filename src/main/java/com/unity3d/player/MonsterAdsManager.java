/*
 * Drives three ad formats from an ad SDK for the Unity player activity: rewarded video,
 * interstitial and a bottom banner, all held in static state. InitAds must run first: it picks the
 * activity and queues all three loads, and every other method uses that activity and the ad
 * objects those loads create. Loads and retries run on the UI thread. When a show call finds no
 * ready ad, it shows a toast and schedules one reload after a delay, with a flag so repeated calls
 * do not stack timers. Closing a rewarded or interstitial ad sends a message back to a named Unity
 * object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class MonsterAdsManager {
    private static ATRewardVideoAd rewardVideoAd;
    private static ATInterstitial mInterstitialAd;
    private static ATBannerView mBannerViewAd;
    /**
     * Set while a delayed rewarded reload is scheduled and cleared when it runs;
     * ShowRewardVideoAds starts no new retry while it is set.
     */
    private static boolean isLoadingRewardVideoAd;
    private static boolean isLoadingInterstitialAd;
    /**
     * InitAds keeps a value already set here and only falls back to UnityPlayer.currentActivity
     * when it is null.
     */
    public static Activity m_unityPlayerActivity = null;
    /**
     * Placement IDs for the three formats, passed to the SDK when each ad object is built.
     */
    private static String rewardVideoId = "YOUR_REWARD_VIDEO_PLACEMENT_ID";
    private static String interstitialId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    private static String bannerViewId = "YOUR_BANNER_PLACEMENT_ID";

    /**
     * Must run before any Load or Show method, since all of them use the activity. Each Load call
     * only queues work on the UI thread, so the ad objects exist only after those runnables have
     * run.
     */
    public static void InitAds()
    {
        if (m_unityPlayerActivity == null)
        {
            m_unityPlayerActivity = UnityPlayer.currentActivity;
        }
        Log.d("TAG", "InitAds: 初始化广告");
        LoadRewardVideoAds();
        LoadInterstitialAds();
        LoadBannerViewAds();
    }

    public static void LoadRewardVideoAds() {
        // Each call builds a new ad object and listener, replaces rewardVideoAd, then starts a
        // load.
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadRewardVideoAds: 加载激励视频广告");
            rewardVideoAd = new ATRewardVideoAd(m_unityPlayerActivity, rewardVideoId);
            rewardVideoAd.setAdListener(new ATRewardVideoListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.d("TAG", "onRewardedVideoAdLoaded: 广告加载成功");
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    Log.d("TAG", "onRewardedVideoAdFailed: " + adError.getFullErrorInfo());
                    // Error code 4004 ends retries for this format; any other failure schedules
                    // another load after the retry delay, so repeated failures keep retrying at
                    // that interval.
                    if ("4004".equals(adError.getCode())) return;
                    retryLoadRewardVideoAd();
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayStart: ");
                    // Loading of the next ad starts as soon as this one begins playing, so the
                    // next show call may find one ready.
                    rewardVideoAd.load();
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayEnd: ");

                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayFailed: ");

                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onReward: ");
                    Log.d("TAG", "onRewardedVideoAdClosed: ");

                    // The completion message is sent on each close, but only while the activity
                    // exists and is not finishing.
                    if (m_unityPlayerActivity != null && !m_unityPlayerActivity.isFinishing()) {
                        UnityPlayer.UnitySendMessage("MonsterAdManager", "OnRewardAdsCompleted", "OnRewardAdsCompleted");
                    }
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onRewardedVideoAdPlayClicked: ");
                }

                @Override
                public void onReward(ATAdInfo atAdInfo) {

                }
            });
            rewardVideoAd.load();
        });
    }

    /**
     * Shows the ad if it is loaded. Otherwise, unless a retry is already pending, it shows a toast
     * and schedules one; with a retry pending, the call does nothing. Example: three quick calls
     * while not ready give one toast and one scheduled load.
     */
    public static void ShowRewardVideoAds() {
        Log.d("TAG", "ShowRewardVideoAds: 展示激励视频广告");
        if (rewardVideoAd.isAdReady()) {
            rewardVideoAd.show(m_unityPlayerActivity);
        } else if (!isLoadingRewardVideoAd) {
            Log.d("TAG", "ShowRewardVideoAds: 广告未准备好，重新加载");
            // Unity calls from its player thread, which has no looper, so the toast is shown on the UI thread.
            m_unityPlayerActivity.runOnUiThread(() -> Toast.makeText(m_unityPlayerActivity, "The AD is not ready, please wait...", Toast.LENGTH_SHORT).show());
            retryLoadRewardVideoAd();
        }
    }

    /**
     * Posts to the main looper, so the load runs on the UI thread whatever thread calls this. The
     * flag is set before posting and cleared only after the delayed load is issued.
     */
    private static void retryLoadRewardVideoAd() {
        isLoadingRewardVideoAd = true;
        new Handler(m_unityPlayerActivity.getMainLooper()).postDelayed(() -> {
            rewardVideoAd.load();
            isLoadingRewardVideoAd = false;
        }, 6000); // 6秒后重新加载
    }

    public static void LoadInterstitialAds() {
        // Follows the rewarded flow: each call replaces mInterstitialAd, 4004 stops retries, and
        // other failures retry after the delay.
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadInterstitialAds: 加载插屏广告");
            mInterstitialAd = new ATInterstitial(m_unityPlayerActivity, interstitialId);
            mInterstitialAd.setAdListener(new ATInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded() {
                    Log.d("TAG", "onInterstitialAdLoaded: 加载插屏广告成功");
                }

                @Override
                public void onInterstitialAdLoadFail(AdError adError) {
                    Log.d("TAG", "onInterstitialAdLoadFail: 加载插屏广告失败" + adError.getFullErrorInfo());
                    if ("4004".equals(adError.getCode())) return;
                    retryLoadInterstitialAd();
                }

                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    // The next interstitial starts loading as soon as this one is shown.
                    mInterstitialAd.load();
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    Log.d("TAG", "onInterstitialAdClose: 插屏广告点击关闭");
                    if (m_unityPlayerActivity != null && !m_unityPlayerActivity.isFinishing()) {
                        // Interstitial closes go to a different Unity object than rewarded closes,
                        // so the receiving scripts must use these object and method names.
                        UnityPlayer.UnitySendMessage("AdManager", "OnInterstitialAdClosed", "OnInterstitialAdClosed");
                    }
                    Log.d("TAG", "onInterstitialAdClose: 在 Android 原生代码中发送消息到 "  + " AdManager");
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {

                }
            });
            mInterstitialAd.load();
        });
    }

    /**
     * Handles a not-ready ad the same way as ShowRewardVideoAds, with its own pending flag.
     */
    public static void ShowInterstitialAds() {
        if (mInterstitialAd.isAdReady()) {
            mInterstitialAd.show(m_unityPlayerActivity);
        } else if (!isLoadingInterstitialAd) {
            Log.d("TAG", "ShowInterstitialAds: 广告未准备好，请稍候...");
            m_unityPlayerActivity.runOnUiThread(() -> Toast.makeText(m_unityPlayerActivity, "The AD is not ready, please wait...", Toast.LENGTH_SHORT).show());
            retryLoadInterstitialAd();
        }
    }

    private static void retryLoadInterstitialAd() {
        isLoadingInterstitialAd = true;
        new Handler(m_unityPlayerActivity.getMainLooper()).postDelayed(() -> {
            mInterstitialAd.load();
            isLoadingInterstitialAd = false;
        }, 6000); // 6秒后重新加载
    }

    public static void LoadBannerViewAds() {
        // Adds a full-width container at the bottom of the activity's content view with the banner
        // inside, then loads. Each call creates a new container and a new banner view.
        m_unityPlayerActivity.runOnUiThread(() -> {
            Log.d("TAG", "LoadBannerViewAds: 加载Banner广告");
            // 初始化ATBannerView
            mBannerViewAd = new ATBannerView(m_unityPlayerActivity);
            mBannerViewAd.setPlacementId(bannerViewId);
            // 创建一个FrameLayout用于设置广告位置
            FrameLayout flBannerView = new FrameLayout(m_unityPlayerActivity);
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            adParams.gravity = Gravity.BOTTOM;
            ((ViewGroup) m_unityPlayerActivity.findViewById(android.R.id.content)).addView(flBannerView, adParams); // 添加到Activity的内容视图

            // The banner is as wide as the screen in pixels, and its height wraps its content.
            int screenWidth = m_unityPlayerActivity.getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            mBannerViewAd.setLayoutParams(layoutParams);

            // 检查 mBannerViewAd 是否已经有其他父视图，如果有，不需要再次 addView
            if (mBannerViewAd.getParent() == null) {
                flBannerView.addView(mBannerViewAd);  // 将广告添加到 flBannerView
            }
            // 设置广告监听器
            mBannerViewAd.setBannerAdListener(new ATBannerListener() {
                @Override
                public void onBannerLoaded() {
                    Log.d("TAG", "Banner广告加载成功");
                }

                @Override
                public void onBannerFailed(AdError adError) {
                    // Banner failures are never retried here: 4004 returns without logging, and
                    // any other failure is only logged.
                    if ("4004".equals(adError.getCode())) return;
                    Log.d("TAG", "Banner广告加载失败：" + adError.getFullErrorInfo());
                }

                @Override
                public void onBannerClicked(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告被点击");
                }

                @Override
                public void onBannerShow(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告展示");
                }

                @Override
                public void onBannerClose(ATAdInfo atAdInfo) {
                    // On close, only the banner is removed from its container; the container stays
                    // in the content view.
                    if (mBannerViewAd != null && mBannerViewAd.getParent() != null) {
                        ((ViewGroup) mBannerViewAd.getParent()).removeView(mBannerViewAd);
                    }
                    Log.d("TAG", "Banner广告关闭");
                }

                @Override
                public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                    Log.d("TAG", "Banner广告自动刷新");
                }

                @Override
                public void onBannerAutoRefreshFail(AdError adError) {
                    Log.d("TAG", "Banner广告自动刷新失败：" + adError.getFullErrorInfo());
                }
            });

            // 设置广告大小
            Map<String, Object> localExtras = new HashMap<>();
            // Size hints are converted from dp to pixels. Example: at density 2.0, 366 dp becomes
            // 732 px and 36 dp becomes 72 px.
            localExtras.put("key_width", dip2px(366)); // 广告宽度
            localExtras.put("key_height", dip2px(36));  // 广告高度
            mBannerViewAd.setLocalExtra(localExtras);

            // 开始加载广告
            mBannerViewAd.loadAd();
        });
    }

    private static void ShowBannerViewAds()
    {
        if (mBannerViewAd != null)
        {
            Log.d("TAG", "展示 Banner 广告");
        }
    }

    /**
     * Adds 0.5 before truncating, so positive results round to the nearest pixel. Example: 15 dp
     * at density 1.5 is 22.5 + 0.5 = 23 px. m_unityPlayerActivity must be set before this is
     * called.
     */
    public static int dip2px(int dip)
    {
        float density = m_unityPlayerActivity.getResources().getDisplayMetrics().density;
        return (int)(dip * density + 0.5f);
    }
}
