/*
 * Tests MonsterAdsManager's static entry points under Robolectric, with ad classes that complete
 * loads on the main looper and fail every load while AdError.loadFailureCode is set. Messages to
 * the game are read back from log entries tagged Unity, toasts from ShadowToast. The manager's
 * fields are static, so setUp points UnityPlayer.currentActivity at a new activity and clears
 * m_unityPlayerActivity before each test. Tests advance the looper clock by exact amounts to pin
 * the 6000 ms reload delay.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.AdError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MonsterAdsManagerTest {
    private static final String REWARD = "UnitySendMessage(MonsterAdManager, OnRewardAdsCompleted, OnRewardAdsCompleted)";
    private static final String INTERSTITIAL = "UnitySendMessage(AdManager, OnInterstitialAdClosed, OnInterstitialAdClosed)";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Cleared so that InitAds has to take the activity from UnityPlayer.currentActivity, as
        // the first test checks.
        MonsterAdsManager.m_unityPlayerActivity = null;
    }

    @After
    public void finishPendingReloads() {
        // The manager's state is static and outlives the test: let a pending reload run out.
        AdError.loadFailureCode = null;
        // With the failure code cleared, a pending reload succeeds and schedules nothing further;
        // 6000 ms covers the longest delay these tests use.
        idle(6000);
    }

    private static void idle(long millis) {
        // Moves the looper clock on by the given time and runs what falls due; idle(0) runs only
        // what is due now, such as a load just posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls as the game does, from Unity's player thread, which has no looper. */
    private static void fromThePlayerThread(Runnable call) throws InterruptedException {
        // A RuntimeException on another thread would not fail the test, so it is kept here and
        // rethrown on the test thread after join.
        RuntimeException[] thrown = new RuntimeException[1];
        Thread player = new Thread(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        player.start();
        player.join();
        if (thrown[0] != null) throw thrown[0];
    }

    private static List<String> messagesToTheGame() {
        // The tests expect each message to the game as a log entry under the tag Unity, written as
        // in REWARD, and compare these in order.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void initAdsTakesTheUnityActivityUnlessOneIsSetAndLoadsTheAds() {
        Activity own = Robolectric.buildActivity(Activity.class).setup().get();
        MonsterAdsManager.m_unityPlayerActivity = own;
        MonsterAdsManager.InitAds();
        assertSame(own, MonsterAdsManager.m_unityPlayerActivity);
        // An activity that is already set is kept, and nothing is added to the current activity's
        // content.
        assertEquals(0, content().getChildCount());

        MonsterAdsManager.m_unityPlayerActivity = null;
        MonsterAdsManager.InitAds();
        // Lets the banner load complete, which puts the one ad view into the banner.
        idle(0);

        assertSame(activity, MonsterAdsManager.m_unityPlayerActivity);
        FrameLayout container = (FrameLayout) content().getChildAt(0);
        assertEquals(1, ((ATBannerView) container.getChildAt(0)).getChildCount());
    }

    @Test
    public void rewardVideoSendsTheRewardOnCloseAndLoadsTheNext() {
        MonsterAdsManager.InitAds();
        idle(0);

        MonsterAdsManager.ShowRewardVideoAds();
        // The first show plays the ad through to its close at once; idle(0) completes the load the
        // close started, so the second show is ready too.
        idle(0);
        MonsterAdsManager.ShowRewardVideoAds();

        assertEquals(List.of(REWARD, REWARD), messagesToTheGame());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rewardVideoReloadsOnceAfter6000MsWhenNotReadyOrOnAFailureOtherThan4004() throws InterruptedException {
        AdError.loadFailureCode = "4004";
        MonsterAdsManager.InitAds();
        idle(0);
        AdError.loadFailureCode = null;
        idle(6000);

        // The "4004" failure scheduled no reload, so the show toasts and asks for one, once.
        fromThePlayerThread(MonsterAdsManager::ShowRewardVideoAds);
        // The reload is already pending, so this show schedules none.
        MonsterAdsManager.ShowRewardVideoAds();
        // 5999 ms in, the reload has not run, so the ad stays unready and no reward is sent.
        idle(5999);
        MonsterAdsManager.ShowRewardVideoAds();
        assertEquals("The AD is not ready, please wait...", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), messagesToTheGame());
        // The 6000th millisecond runs the reload, and its load completes in the same idle.
        idle(1);

        // The load that playing starts fails with another code: a reload is pending, so no toast.
        AdError.loadFailureCode = "2001";
        MonsterAdsManager.ShowRewardVideoAds();
        // Runs the load requested on close, which fails with 2001 and so schedules a reload 6000
        // ms on.
        idle(0);
        AdError.loadFailureCode = null;
        MonsterAdsManager.ShowRewardVideoAds();
        idle(6000);
        MonsterAdsManager.ShowRewardVideoAds();

        // Only the first unready show toasted; the later unready shows found a reload pending.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of(REWARD, REWARD), messagesToTheGame());
    }

    @Test
    public void interstitialSendsTheCloseMessageAndLoadsTheNext() {
        MonsterAdsManager.InitAds();
        idle(0);

        MonsterAdsManager.ShowInterstitialAds();
        idle(0);
        MonsterAdsManager.ShowInterstitialAds();

        assertEquals(List.of(INTERSTITIAL, INTERSTITIAL), messagesToTheGame());
    }

    @Test
    public void interstitialReloadsOnceAfter6000MsWhenNotReadyOrOnAFailureOtherThan4004() throws InterruptedException {
        // Same timeline as the reward video test: a 4004 failure schedules no reload, while an
        // unready show or another failure schedules one 6000 ms on.
        AdError.loadFailureCode = "4004";
        MonsterAdsManager.InitAds();
        idle(0);
        AdError.loadFailureCode = null;
        idle(6000);

        fromThePlayerThread(MonsterAdsManager::ShowInterstitialAds);
        MonsterAdsManager.ShowInterstitialAds();
        idle(5999);
        MonsterAdsManager.ShowInterstitialAds();
        assertEquals("The AD is not ready, please wait...", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), messagesToTheGame());
        idle(1);

        AdError.loadFailureCode = "2001";
        MonsterAdsManager.ShowInterstitialAds();
        idle(0);
        AdError.loadFailureCode = null;
        MonsterAdsManager.ShowInterstitialAds();
        idle(6000);
        MonsterAdsManager.ShowInterstitialAds();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of(INTERSTITIAL, INTERSTITIAL), messagesToTheGame());
    }

    @Test
    public void bannerSitsFullWidthAtTheBottomAndClosingRemovesOnlyTheBanner() {
        MonsterAdsManager.InitAds();
        idle(0);

        FrameLayout container = (FrameLayout) content().getChildAt(0);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The container spans the content's width and sits at its bottom.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, containerParams.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, containerParams.height);
        assertEquals(Gravity.BOTTOM, containerParams.gravity);
        ATBannerView banner = (ATBannerView) container.getChildAt(0);
        // The banner view itself is as wide as the display in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, banner.getLayoutParams().width);
        ViewGroup.LayoutParams adSize = banner.getChildAt(0).getLayoutParams();
        // The ad size asked for through the local extras is 366 by 36 dp, in pixels.
        assertEquals(MonsterAdsManager.dip2px(366), adSize.width);
        assertEquals(MonsterAdsManager.dip2px(36), adSize.height);

        banner.close();

        // Closing detaches the banner but leaves its container as the content's first child.
        assertNull(banner.getParent());
        assertSame(container, content().getChildAt(0));
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void dip2pxRoundsToNearestAtTheActivityDensity() {
        // Set directly, without InitAds, so that dip2px has an activity whose density it reads.
        MonsterAdsManager.m_unityPlayerActivity = activity;

        // At 440 dpi the density is 440 / 160 = 2.75: 366 × 2.75 = 1006.5 rounds to 1007, and 36 ×
        // 2.75 = 99 exactly.
        assertEquals(1007, MonsterAdsManager.dip2px(366));
        assertEquals(99, MonsterAdsManager.dip2px(36));
    }
}
