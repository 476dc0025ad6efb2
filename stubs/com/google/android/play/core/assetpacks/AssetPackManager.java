// Small working replacement of Play Asset Delivery, which is not served. Packs come from the
// folder that the system property assetpacks.source names, each sub-folder a pack of that name,
// and are installed under the app's files dir. Listeners hear updates on the main looper, as
// Play's do. The mobile data dialog of a device is a plain stand-in.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AssetPackManager {
    /** The user's answer to the mobile data dialog: RESULT_OK only where a test's own call sets it. */
    public static int cellularDataConfirmationResult = Activity.RESULT_CANCELED;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Iterating a copy-on-write set tells a copy, so a listener may unregister while it is told.
    private final Set<AssetPackStateUpdateListener> listeners = new CopyOnWriteArraySet<>();
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            boolean installed = installed(name).isDirectory();
            File pack = installed ? installed(name) : source(name);
            if (!pack.isDirectory()) {
                return Tasks.forException(new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE,
                        "Asset pack unavailable: " + name));
            }
            long size = sizeOf(pack);
            totalBytes += size;
            states.put(name, installed
                    ? new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100)
                    : new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0, size, 0));
        }
        return Tasks.forResult(new AssetPackStates(totalBytes, states));
    }

    /**
     * Play's fetch returns a Task of AssetPackStates; this one returns nothing and reports only
     * through listeners.
     */
    public void fetch(List<String> packNames) {
        for (String name : packNames) {
            if (source(name).isDirectory()) {
                fetching.add(name);
                step(name, AssetPackStatus.PENDING);
            } else {
                main.post(() -> tell(new AssetPackState(name, AssetPackStatus.FAILED,
                        AssetPackErrorCode.PACK_UNAVAILABLE, 0, 0, 0)));
            }
        }
    }

    /** One step of a fetch: PENDING, then DOWNLOADING, then the copy into place and COMPLETED. */
    private void step(String name, int status) {
        main.post(() -> {
            if (!fetching.contains(name)) {
                return;
            }
            long size = sizeOf(source(name));
            if (status == AssetPackStatus.COMPLETED) {
                copy(source(name), installed(name));
                fetching.remove(name);
                tell(new AssetPackState(name, status, AssetPackErrorCode.NO_ERROR, size, size, 100));
                return;
            }
            tell(new AssetPackState(name, status, AssetPackErrorCode.NO_ERROR, 0, size, 0));
            step(name, status == AssetPackStatus.PENDING ? AssetPackStatus.DOWNLOADING : AssetPackStatus.COMPLETED);
        });
    }

    /**
     * Play's cancel returns the packs' AssetPackStates; this one returns nothing, and only a pack
     * still being fetched here gets a CANCELED update.
     */
    public void cancel(List<String> packNames) {
        for (String name : packNames) {
            if (fetching.remove(name)) {
                main.post(() -> tell(new AssetPackState(name, AssetPackStatus.CANCELED,
                        AssetPackErrorCode.NO_ERROR, 0, sizeOf(source(name)), 0)));
            }
        }
    }

    public AssetPackLocation getPackLocation(String packName) {
        File pack = installed(packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getPath()) : null;
    }

    /**
     * Play's removePack returns a Task<Void>; this one deletes the folder at once and returns
     * nothing.
     */
    public void removePack(String packName) {
        delete(installed(packName));
    }

    /**
     * Play shows the user a dialog over the given activity; here the activity is ignored and the
     * task completes at once with the static field.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(cellularDataConfirmationResult);
    }

    private void tell(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    private static File source(String name) {
        return new File(System.getProperty("assetpacks.source"), name);
    }

    private File installed(String name) {
        return new File(new File(context.getFilesDir(), "assetpacks"), name);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void copy(File from, File to) {
        File[] children = from.listFiles();
        try {
            if (children == null) {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            Files.createDirectories(to.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (File child : children) {
            copy(child, new File(to, child.getName()));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
