/*
 * Deletes files and folders on the server in batches instead of one by one. removeFile and
 * removeFolder run their checks on the caller's thread, then scheduleRequest records the request
 * in the PendingDeletionStore and restarts a one-thread timer. When the timer fires, or when
 * flushAllPendingDeletions is called, each bundle the store reports ready is sent through the
 * GDSRequester. Listeners hear of each deletion that succeeded, and the store is then told to drop
 * processed entries. Because every new request pushes the timer back, a burst of deletions leads
 * to a single pass once the burst goes quiet.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.requests.WrappedFileDeleteRequest;
import com.mathworks.storage.gds.requests.WrappedFolderDeleteRequest;
import com.mathworks.storage.gds.requests.WrappedGDSRequest1;
import com.mathworks.storage.provider.FolderNotEmptyException;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AggregatingDeleter implements Deleter {
    /**
     * The quiet period is in nanoseconds and can be set through this system property. Long.getLong
     * falls back to 250 ms (250,000,000 ns) when the property is absent or not a number.
     */
    private static final long AGGREGATED_DELETIONS_COALESCE_PERIOD =
            Long.getLong("com.mathworks.storage.gds.AggregatedDeletionsCoalesceNanos", TimeUnit.MILLISECONDS.toNanos(250));
    /**
     * Timed passes run on this pool's single thread, so two scheduled passes never run at once.
     */
    private final ScheduledExecutorService fScheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory("AggregatingDeleter"));
    /**
     * Holds the future of the next timed pass. It is read and replaced only inside the
     * synchronized scheduleRequest.
     */
    private ScheduledFuture<?> fHandlePendingDeletionsFuture;

    private final GDSRequester fRequester;
    private final PendingDeletionStore fPendingDeletionStore;
    private final List<OnDeletionListener> fListeners = new CopyOnWriteArrayList<OnDeletionListener>();

    public AggregatingDeleter(GDSRequester restClient, PendingDeletionStore store) {
        fRequester = restClient;
        fPendingDeletionStore = store;
    }

    public void removeFile(Location location, boolean isPermitted) throws ProviderException {
        // The checks run before anything is queued, so the caller gets the exception directly
        // instead of a failure that turns up later in the background.
        if (!isPermitted) {
            throw new PermissionDeniedException(location.getStorageURI());
        }
        scheduleRequest(new WrappedFileDeleteRequest(), location);
    }

    public void removeFolder(Location location, boolean isPermitted, boolean isEmpty) throws ProviderException {
        if (!isPermitted) {
            throw new PermissionDeniedException(location.getStorageURI());
        }
        // isEmpty comes from the caller. This class does not check the folder's contents itself.
        if (!isEmpty) {
            throw new FolderNotEmptyException(location.getStorageURI());
        }
        scheduleRequest(new WrappedFolderDeleteRequest(), location);
    }

    private synchronized <T> void scheduleRequest (WrappedGDSRequest1<T> request, Location location){

        fPendingDeletionStore.addPendingDeletion(location, request);

        // cancel(false) drops a pass that has not started yet but lets one already running finish.
        // Example: deletions at 0, 100 and 200 ms with the 250 ms default lead to one pass at
        // about 450 ms.
        if (fHandlePendingDeletionsFuture != null) {
            fHandlePendingDeletionsFuture.cancel(false);
        }

        fHandlePendingDeletionsFuture = fScheduler.schedule(new Runnable() {
            public void run() {
                processAllRequestBundles();
            }
        }, AGGREGATED_DELETIONS_COALESCE_PERIOD, TimeUnit.NANOSECONDS);
    }

    /**
     * A failure is logged as a warning and listeners are not told. The caller that scheduled the
     * deletion has already returned.
     */
    private void processRequestBundle(DeletionRequestBundle<?> bundle)  {
        try {
            bundle.makeRequest(fRequester);
            // Listeners are told only after makeRequest returns without throwing.
            fireOnDeletion(bundle.getLocation());

        } catch (Exception e) {
            PackageLogger.LOGGER.warning("Deleting " + bundle.getLocation() + " failed: " + e.getMessage() + ". "
                    + GDSOriginIdProperty.getProperty());
            return;
        }
    }

    private void processAllRequestBundles() {

        for (DeletionRequestBundle bundle : fPendingDeletionStore.readyToProcess()) {
            processRequestBundle(bundle);
        }

        // Runs once, after the loop over all ready bundles has finished.
        fPendingDeletionStore.removeAllProcessedDeletions();
    }

    public void addDeletionListener(OnDeletionListener listener) {
        fListeners.add(listener);
    }

    private void fireOnDeletion(Location location) {
        for (OnDeletionListener listener : fListeners) {
            listener.onDeletion(location);
        }
    }

    /**
     * Runs the pass on the caller's thread. The scheduled future is not cancelled, so a timed pass
     * may still fire afterwards.
     */
    public void flushAllPendingDeletions() {
        PackageLogger.LOGGER.finest("Flushing all pending deletions.");
        processAllRequestBundles();
        PackageLogger.LOGGER.finest("All pending deletions flushed.");
    }
}
