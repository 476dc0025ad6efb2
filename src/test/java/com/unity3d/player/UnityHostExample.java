/*
 * Runs the ad calls, then an asset pack request, a path lookup and a query, on one Robolectric
 * activity, idling the main looper after each step whose callbacks arrive there, so the printed
 * lines follow the order of the calls.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The example: does the game's part, with Robolectric as the Android host, and prints the log.
 * mvn -q test -Dtest=UnityHostExample -Dassetpacks.source=src/test/packs
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Sends log entries, among them the messages to the game, to standard output next to the
        // println lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        MonsterAdsManager.InitAds();
        // Lets the loads that InitAds started complete, so both shows below find their ads ready.
        shadowOf(Looper.getMainLooper()).idle();
        MonsterAdsManager.ShowRewardVideoAds();
        MonsterAdsManager.ShowInterstitialAds();

        IAssetPackManager packs = AssetPackManagerWrapper.getInstance(activity);
        packs.requestPackStates(new String[]{"level1", "bonus"},
                (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> System.out.println(
                        "onStatusUpdate: " + name + " status " + status + ", " + bytesDownloaded + " of "
                                + totalBytes + " bytes, error " + errorCode));
        // Runs the posted updates before the path is printed, so any fetch has finished by then.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getPackPath(level1): " + packs.getPackPath("level1"));
        packs.queryPackStates(new String[]{"level1"},
                (totalBytes, names, statuses, errorCodes) -> System.out.println(
                        "onStatusResult: " + totalBytes + " bytes, " + Arrays.toString(names) + ", statuses "
                                + Arrays.toString(statuses) + ", errors " + Arrays.toString(errorCodes)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
