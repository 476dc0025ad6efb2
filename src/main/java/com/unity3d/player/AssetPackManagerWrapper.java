/*
 * Exposes the Play asset pack manager through IAssetPackManager as one lazily created instance,
 * turning its Task results and state updates into callbacks posted on the looper of the thread
 * that made each request. Batch queries go through StatusQueryListener, which answers once for all
 * names. Per-pack queries go through DownloadCompleteListener, which reports finished or failed
 * packs at once and hands in-progress ones to fetchPack. fetchPack keeps one shared
 * PackStateListener and a set of pending names, both guarded by the instance lock; terminal
 * updates remove names, and the listener is unregistered once the set empties. Failures map to
 * error codes by walking exception causes.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStatus;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Only one object may exist: the constructor throws if instance is already set, so getInstance is
 * the way in.
 */
final class AssetPackManagerWrapper implements IAssetPackManager {
    /**
     * The single instance, and also the lock that fetchPack and handleStateUpdate take before
     * touching pendingPacks and stateListener.
     */
    private static AssetPackManagerWrapper instance = null;

    private AssetPackManager packManager;
    /**
     * Names fetched through fetchPack whose terminal status has not yet been seen by a
     * PackStateListener; read and written only under the instance lock.
     */
    private HashSet pendingPacks;
    /**
     * Shared listener for fetchPack; null when nothing is pending, so the next fetchPack registers
     * a fresh one.
     */
    private PackStateListener stateListener;

    /**
     * Builds the platform manager from the given context and an empty pending set; getInstance
     * calls it only while instance is null.
     */
    private AssetPackManagerWrapper(Context ctx) {
        if (instance != null) {
            throw new RuntimeException(
                    "AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        packManager = AssetPackManagerFactory.getInstance(ctx);
        pendingPacks = new HashSet();
    }

    /**
     * Starts a fetch for one pack and makes sure the shared listener delivers its updates to cb.
     * The first call registers a listener bound to cb and looper; later calls only add cb, so
     * updates keep going to the looper chosen at registration. Example: packs a then b fetched
     * with c1 on L1 and c2 on L2 both post updates on L1 to {c1, c2}.
     */
    private void fetchPack(String name, IAssetPackManagerDownloadStatusCallback cb, Looper looper) {
        // Using static instance to sync fetches regardless of the instance
        synchronized (instance) {
            if (stateListener == null) {
                // Register a state listener
                PackStateListener listener = new PackStateListener(cb, looper);
                packManager.registerListener(listener);
                stateListener = listener;
            } else {
                stateListener.addCallback(cb);
            }
            pendingPacks.add(name);
            packManager.fetch(Collections.singletonList(name));
        }
    }

    /**
     * Returns the code of the first AssetPackException in th or its causes, or -100 if the chain
     * has none. Example: a RuntimeExecutionException wrapping an AssetPackException yields the
     * inner code. th must be non-null, since getCause is called on it after the first check.
     */
    private static int errorCodeOf(Throwable th) {
        do {
            if (th instanceof AssetPackException)
                return ((AssetPackException) th).getErrorCode();
        } while ((th = th.getCause()) != null);

        return -100;
    }

    /**
     * The context given on the first call is the one the platform manager is built from; later
     * calls ignore ctx and return the same object.
     */
    public static IAssetPackManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AssetPackManagerWrapper(ctx);
        }

        return instance;
    }

    @Override
    public final void cancelPacks(String[] packNames) {
        packManager.cancel(Arrays.asList(packNames));
    }

    @Override
    public final String getPackPath(String packName) {
        AssetPackLocation location = packManager.getPackLocation(packName);
        // An empty string, not null, is returned when the platform gives no location for the pack.
        String path = "";

        if (location != null) {
            path = location.assetsPath();
        }

        return path;
    }

    @Override
    public final void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback cb) {
        // One query covers all names, and StatusQueryListener posts a single result for the whole
        // batch to cb on the caller's looper.
        packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(cb, packNames));
    }

    @Override
    public final void removePack(String packName) {
        packManager.removePack(packName);
    }

    @Override
    public final Object registerListener(IAssetPackManagerDownloadStatusCallback cb) {
        // The listener captures the calling thread's looper, so updates can be posted only if that
        // thread has one. It runs the same handleStateUpdate as the shared listener, so its
        // terminal updates also remove names from pendingPacks and can unregister the shared
        // listener. The returned object is the handle unregisterListener expects.
        PackStateListener listener = new PackStateListener(cb);
        packManager.registerListener(listener);

        return listener;
    }

    @Override
    public final void requestPackStates(String[] packNames, IAssetPackManagerDownloadStatusCallback cb) {
        // Each pack gets its own query so DownloadCompleteListener can report that pack alone,
        // including when its query fails. Example: {a, b} issues two getPackStates calls, each
        // with its own listener bound to cb.
        int i = 0;
        int length = packNames.length;

        while (i < length) {
            packManager.getPackStates(Collections.singletonList(packNames[i])).addOnCompleteListener(new DownloadCompleteListener(cb, packNames[i]));
            i++;
        }
    }

    @Override
    public final void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback cb) {
        // Only an OnSuccessListener is attached, so a failed confirmation task posts nothing to
        // cb.
        packManager.showCellularDataConfirmation(activity).addOnSuccessListener(new CellularConfirmListener(cb));
    }

    @Override
    public final void unregisterListener(Object listener) {
        // Objects not created by this class, including null, are ignored.
        if (listener instanceof PackStateListener) {
            packManager.unregisterListener((PackStateListener) listener);
        }
    }

    /**
     * Receives platform updates and posts each one to all of its callbacks on one fixed looper,
     * while keeping pendingPacks in step for fetchPack.
     */
    private final class PackStateListener implements AssetPackStateUpdateListener {
        /**
         * Guarded by this listener's monitor, since addCallback and handleStateUpdate are both
         * synchronized.
         */
        private HashSet callbacks;
        private Looper looper;

        public PackStateListener(IAssetPackManagerDownloadStatusCallback cb) {
            this(cb, Looper.myLooper());
        }

        public PackStateListener(IAssetPackManagerDownloadStatusCallback cb, Looper lp) {
            callbacks = new HashSet();
            callbacks.add(cb);
            looper = lp;
        }

        /**
         * The runnable gets a copy, so callbacks added later never change a set being iterated on
         * the looper thread.
         */
        private Set copyCallbacks(HashSet set) {
            return (Set) set.clone();
        }

        private synchronized void handleStateUpdate(AssetPackState state) {
            // COMPLETED, FAILED and UNKNOWN are the ones DownloadCompleteListener treats as errored
            // or done. Here they drop the pack from pendingPacks, and the shared listener is removed
            // when none are left.
            if (state.status() == AssetPackStatus.COMPLETED || state.status() == AssetPackStatus.FAILED || state.status() == AssetPackStatus.UNKNOWN) {
                // The instance lock is needed because fetchPack reads and writes the same
                // pendingPacks and stateListener.
                synchronized (AssetPackManagerWrapper.instance) {
                    pendingPacks.remove(state.name());

                    if (pendingPacks.isEmpty()) {
                        // If stateListener is already null, unregisterListener ignores it. Only
                        // the shared listener is removed, which may not be the listener receiving
                        // this update.
                        unregisterListener(stateListener);
                        stateListener = null;
                    }
                }
            }

            if (callbacks.size() == 0) {
                return;
            }

            // Every field is read from state now, so the runnable carries the values as they were
            // at update time.
            new Handler(looper).post(new StatusUpdateRunnable(copyCallbacks(callbacks),
                    state.name(),
                    state.status(),
                    state.totalBytesToDownload(),
                    state.bytesDownloaded(),
                    state.transferProgressPercentage(),
                    state.errorCode()));
        }

        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback cb) {
            callbacks.add(cb);
        }

        @Override
        public final void onStateUpdate(AssetPackState state) {
            handleStateUpdate(state);
        }
    }


    /**
     * Captures the caller's looper on creation, so the dialog result goes back to the thread that
     * asked for it.
     */
    private static final class CellularConfirmListener implements OnSuccessListener {
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        public CellularConfirmListener(IAssetPackManagerMobileDataConfirmationCallback cb) {
            callback = cb;
            looper = Looper.myLooper();
        }

        private void onConfirmation(Integer result) {
            if (callback == null) {
                return;
            }

            // Only RESULT_OK counts as confirmed; any other value reports false. A null
            // callback means nothing is posted.
            new Handler(looper).post(new ConfirmResultRunnable(callback, result.intValue() == Activity.RESULT_OK));
        }

        public final void onSuccess(Object obj) {
            // The confirmation task's result is the dialog's result code as an Integer.
            onConfirmation((Integer) obj);
        }

        private static final class ConfirmResultRunnable implements Runnable {
            private boolean confirmed;
            private IAssetPackManagerMobileDataConfirmationCallback callback;

            ConfirmResultRunnable(IAssetPackManagerMobileDataConfirmationCallback cb, boolean confirm) {
                callback = cb;
                confirmed = confirm;
            }

            public final void run() {
                callback.onMobileDataConfirmationResult(confirmed);
            }
        }
    }

    /**
     * Each instance handles the state query for one pack, named packName, and reports to a single
     * callback on the looper captured at creation.
     */
    private static final class DownloadCompleteListener implements OnCompleteListener {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        public DownloadCompleteListener(IAssetPackManagerDownloadStatusCallback cb, String name) {
            callback = cb;
            looper = Looper.myLooper();
            packName = name;
        }

        /**
         * Example: status COMPLETED with totalBytes 500 posts 500 of 500 downloaded; any other
         * status posts 0 of 500.
         */
        private void postStatus(String name, int status, int errCode, long totalBytes) {
            long downloadedBytes;
            // Without byte counts, downloaded bytes equal the total for COMPLETED and are 0
            // otherwise. Transfer progress is always 0.
            if (status == AssetPackStatus.COMPLETED) {
                downloadedBytes = totalBytes;
            } else {
                downloadedBytes = 0L;
            }

            // Goes only to this listener's callback, not to the shared listener's set.
            new Handler(looper).post(new StatusUpdateRunnable(Collections.singleton(callback),
                    name,
                    status,
                    totalBytes,
                    downloadedBytes,
                    0, // transfer progress
                    errCode));
        }

        public final void onComplete(Task task) {
            AssetPackStates states;
            Map packStates;
            Iterator it;

            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException ex) {
                // If the query itself fails, the pack is reported as UNKNOWN, with 0 bytes and the
                // error code from the exception.
                postStatus(packName, AssetPackStatus.UNKNOWN, errorCodeOf(ex), 0L);
                return;
            }

            packStates = states.packStates();
            // An empty result posts nothing, so cb hears nothing for this pack.
            if (packStates.size() == 0)
                return;

            it = packStates.values().iterator();
            while (it.hasNext()) {
                // Because the query named a single pack, states.totalBytes() is the byte total
                // reported for it on the immediate path.
                AssetPackState state = (AssetPackState) it.next();
                // A pack with no error and a status other than COMPLETED, FAILED or UNKNOWN is still
                // in progress. It is handed to fetchPack so the shared listener reports its progress
                // to this callback.
                if (state.errorCode() == 0
                        && state.status() != AssetPackStatus.COMPLETED
                        && state.status() != AssetPackStatus.FAILED
                        && state.status() != AssetPackStatus.UNKNOWN) {
                    // still not completed, try adding a state listener
                    // if for whatever reason this fails - it will be reported
                    // via the callback from the calling code
                    AssetPackManagerWrapper.instance.fetchPack(state.name(),
                            this.callback,
                            this.looper);
                } else {
                    // errorred or already done - report immediately
                    postStatus(state.name(),
                            state.status(),
                            state.errorCode(),
                            states.totalBytes());
                }
            }
        }
    }

    /**
     * Turns one batch query into a single onStatusResult call on the caller's looper, with name,
     * status and error-code arrays that line up by index.
     */
    private static final class StatusQueryListener implements OnCompleteListener {
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback cb, String[] names) {
            callback = cb;
            looper = Looper.myLooper();
            packNames = names;
        }

        public final void onComplete(Task task) {
            int errorCode;
            AssetPackState state;
            int status;
            AssetPackStates states;

            // With no callback, nothing is computed or posted.
            if (callback == null) {
                return;
            }

            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException ex) {
                String msg = ex.getMessage();
                for (String name : packNames) {
                    // If the exception message contains one of the requested names, only that pack
                    // is reported, as UNKNOWN, and the error code comes from the exception.
                    // Matching is by substring in packNames order, so the first name found wins.
                    if (msg.contains(name)) {
                        // Total bytes is 0 on this path, and the other requested names are left
                        // out of the result.
                        new Handler(looper).post(new StatusResultRunnable(
                                callback,
                                0,
                                new String[]{name},
                                new int[]{AssetPackStatus.UNKNOWN},
                                new int[]{AssetPackManagerWrapper.errorCodeOf(ex)}));
                        return;
                    }
                }

                // If no name matches, every requested pack is reported as UNKNOWN, with the same
                // error code and total bytes 0.
                final int len = packNames.length;
                status = AssetPackStatus.UNKNOWN;
                errorCode = AssetPackManagerWrapper.errorCodeOf(ex);

                // These arrays line up by index with packNames, which is passed through as the
                // names array.
                int[] statuses = new int[len];
                int[] errorCodes = new int[len];
                int i = 0;
                for (String name : packNames) {
                    statuses[i] = status;
                    errorCodes[i] = errorCode;
                    i += 1;
                }

                new Handler(looper).post(new StatusResultRunnable(
                        callback,
                        0,
                        packNames,
                        statuses,
                        errorCodes));
                return;
            }

            // Array order follows the map's iteration, not packNames, so callers must pair
            // statuses and error codes with names by index.
            Map packStates = states.packStates();
            final int len = packStates.size();
            String[] names = new String[len];
            int[] statuses = new int[len];
            int[] errorCodes = new int[len];

            int i = 0;
            Iterator it = packStates.values().iterator();
            while (it.hasNext()) {
                state = (AssetPackState) it.next();
                names[i] = state.name();
                statuses[i] = state.status();
                errorCodes[i] = state.errorCode();
                i += 1;
            }

            // Total bytes is the combined figure from the query result, not a per-pack value.
            new Handler(looper).post(new StatusResultRunnable(
                    callback,
                    states.totalBytes(),
                    names,
                    statuses,
                    errorCodes));
        }

        /**
         * Carries the result arrays to the looper thread as they are, without copying.
         */
        private static final class StatusResultRunnable implements Runnable {
            private IAssetPackManagerStatusQueryCallback callback;
            private long totalBytes;
            private String[] packNames;
            private int[] statuses;
            private int[] errorCodes;

            StatusResultRunnable(IAssetPackManagerStatusQueryCallback cb, long bytes, String[] names, int[] status, int[] errCodes) {
                callback = cb;
                totalBytes = bytes;
                packNames = names;
                statuses = status;
                errorCodes = errCodes;
            }

            public final void run() {
                callback.onStatusResult(totalBytes, packNames, statuses, errorCodes);
            }
        }
    }

    /**
     * Fans one update out to every callback in its set on the looper it was posted to; the set is
     * a clone or a singleton, so it does not change during iteration.
     */
    private static final class StatusUpdateRunnable implements Runnable {
        private Set callbacks;
        private long bytesDownloaded;
        private long bytesTotal;
        private int errorCode;
        private int progressPercent;
        private String packName;
        private int status;

        StatusUpdateRunnable(Set cb, String name, int st, long totalBytes, long finishedBytes, int progress, int errCode) {
            callbacks = cb;
            packName = name;
            status = st;
            bytesTotal = totalBytes;
            bytesDownloaded = finishedBytes;
            progressPercent = progress;
            errorCode = errCode;
        }

        public final void run() {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                ((IAssetPackManagerDownloadStatusCallback) it.next()).onStatusUpdate(packName, status, bytesTotal, bytesDownloaded, progressPercent, errorCode);
            }
        }
    }
}
