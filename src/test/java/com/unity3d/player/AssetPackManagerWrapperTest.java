/*
 * Exercises the IAssetPackManager from AssetPackManagerWrapper.getInstance under Robolectric,
 * against an AssetPackManager whose packs are the sub-folders of a temporary folder. setUp clears
 * the wrapper's static instance and writes pack level1 with 5 bytes and level2 with 3 bytes; no
 * pack named bonus exists. AssetPackManager posts its download updates to the main looper, so each
 * test calls idle after a request before checking what the callbacks recorded.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    @Rule
    public TemporaryFolder source = new TemporaryFolder();

    private IAssetPackManager packs;
    private final List<String> updates = new ArrayList<>();
    private final IAssetPackManagerDownloadStatusCallback recorder =
            (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
                    updates.add(name + " " + status + " " + bytesDownloaded + "/" + totalBytes + " " + errorCode);

    @Before
    public void setUp() throws Exception {
        // The wrapper is one per process and outlives the test: each test starts on a new one.
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Files.write(source.newFolder("level1").toPath().resolve("map.dat"), new byte[5]);
        Files.write(source.newFolder("level2").toPath().resolve("music.dat"), new byte[3]);
        // AssetPackManager reads this property on every lookup of a pack's source folder, so it
        // must name the new temporary root before any request.
        System.setProperty("assetpacks.source", source.getRoot().getPath());
        packs = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The dialog answer is a static field of AssetPackManager and outlives the test, so a test
        // that sets RESULT_OK must not leak it into the next.
        AssetPackManager.cellularDataConfirmationResult = Activity.RESULT_CANCELED;
    }

    private static void idle() {
        // Runs every task due on the main looper, including those posted while it runs, so a
        // fetch's chain of updates plays out to its end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String name) {
        packs.requestPackStates(new String[]{name}, (n, status, total, downloaded, progress, error) -> { });
        idle();
    }

    @Test
    public void getInstanceGivesOneWrapperPerProcess() {
        assertSame(packs, AssetPackManagerWrapper.getInstance(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void requestPackStatesDownloadsAPackNotInstalledAndFollowsIt() {
        packs.requestPackStates(new String[]{"level1"}, recorder);
        idle();

        // One update per step of the fetch; only the last carries the bytes, 5 of 5, after the
        // pack's folder has been copied into place.
        assertEquals(List.of("level1 1 0/5 0", "level1 2 0/5 0", "level1 4 5/5 0"), updates);
        assertTrue(new File(packs.getPackPath("level1"), "map.dat").isFile());
    }

    @Test
    public void requestPackStatesReportsAnInstalledPackAtOnceAndAFailedQueryWithItsErrorCode() {
        install("level1");

        // level1 is installed by now, so it is reported once with its full 5 bytes and no
        // download; bonus has no source folder, so it fails with -2,
        // AssetPackErrorCode.PACK_UNAVAILABLE.
        packs.requestPackStates(new String[]{"level1", "bonus"}, recorder);
        idle();

        assertEquals(List.of("level1 4 5/5 0", "bonus 0 0/0 -2"), updates);
    }

    @Test
    public void queryPackStatesGivesTotalBytesNamesStatusesAndErrorCodes() {
        install("level1");
        List<String> results = new ArrayList<>();
        packs.queryPackStates(new String[]{"level2", "level1"}, (totalBytes, names, statuses, errorCodes) -> {
            // 8 is the 5 bytes of installed level1 plus the 3 bytes of level2 still in the source
            // folder: getPackStates sums each pack's size, installed or not.
            assertEquals(8, totalBytes);
            for (int i = 0; i < names.length; i++) {
                results.add(names[i] + " " + statuses[i] + " " + errorCodes[i]);
            }
        });
        idle();

        // getPackStates keeps its states in a HashMap, so the order of names need not follow the
        // request; sorting makes the comparison independent of it.
        results.sort(null);
        assertEquals(List.of("level1 4 0", "level2 8 0"), results);
    }

    @Test
    public void queryPackStatesReportsOnlyTheUnknownPackOfAFailedQuery() {
        // getPackStates fails the whole query at bonus, the first pack with no folder, so only
        // bonus is reported, with zero bytes, although level1 exists.
        packs.queryPackStates(new String[]{"level1", "bonus"}, (totalBytes, names, statuses, errorCodes) -> {
            assertEquals(0, totalBytes);
            assertArrayEquals(new String[]{"bonus"}, names);
            assertArrayEquals(new int[]{0}, statuses);
            assertArrayEquals(new int[]{-2}, errorCodes);
            updates.add("reported");
        });
        idle();

        assertEquals(List.of("reported"), updates);
    }

    @Test
    public void getPackPathIsEmptyUnlessInstalledAndRemovePackUninstalls() {
        assertEquals("", packs.getPackPath("level1"));
        install("level1");
        assertFalse(packs.getPackPath("level1").isEmpty());

        packs.removePack("level1");

        assertEquals("", packs.getPackPath("level1"));
    }

    @Test
    public void cancelPacksEndsADownloadInProgressAsCanceled() {
        packs.requestPackStates(new String[]{"level1"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> {
            recorder.onStatusUpdate(name, status, totalBytes, bytesDownloaded, progress, errorCode);
            // At the second update AssetPackManager has told its listeners but not yet posted the
            // final step, so the CANCELED post runs first and the final step, finding the name
            // gone from fetching, copies nothing.
            if (status == 2) {
                packs.cancelPacks(new String[]{name});
            }
        });
        idle();

        assertEquals(List.of("level1 1 0/5 0", "level1 2 0/5 0", "level1 6 0/5 0"), updates);
        assertEquals("", packs.getPackPath("level1"));
    }

    @Test
    public void registeredListenerHearsUpdatesUntilUnregistered() {
        Object listener = packs.registerListener(recorder);
        // An object that registerListener never returned unregisters nothing, so the recorder
        // still hears level1.
        packs.unregisterListener(new Object());
        install("level1");
        assertEquals(List.of("level1 1 0/5 0", "level1 2 0/5 0", "level1 4 5/5 0"), updates);

        packs.unregisterListener(listener);
        // level2's updates reach no listener now, so the count stays at the 3 from level1.
        install("level2");

        assertEquals(3, updates.size());
    }

    @Test
    public void showMobileDataConfirmationIsTrueOnlyForResultOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        packs.showMobileDataConfirmation(activity, answers::add);
        idle();
        AssetPackManager.cellularDataConfirmationResult = Activity.RESULT_OK;
        packs.showMobileDataConfirmation(activity, answers::add);
        idle();

        assertEquals(List.of(false, true), answers);
    }
}
