package com.mathworks.storage.provider.motwsupport;

import com.mathworks.storage.provider.AbstractProvider;
import com.mathworks.storage.provider.StorageURI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is a base class for classes that implement ListenableAndInvalidatableProvider
 * <p>
 * It supports adding and removing listeners to the provider and provides convenience
 * methods for firing those listeners
 */
public abstract class AbstractListenableAndInvalidatableProvider
    extends AbstractProvider
    implements ListenableAndInvalidatableProvider {

    /**
     * Copy-on-write lets listeners be added or removed while a fire loop iterates; each loop walks
     * a snapshot.
     */
    private final List<FolderListener>  fListeners = new CopyOnWriteArrayList<FolderListener>();
    private final Executor fListenerExecutor;

    /**
     * dispose() shuts this executor down, so any other user of the same executor loses it too.
     */
    public AbstractListenableAndInvalidatableProvider(final ExecutorService listenerExecutor) {
        this.fListenerExecutor = listenerExecutor;
    }

    /**
     * Each listener gets its own task on the executor. Timing and order across listeners depend on
     * that executor. dispose() can only shut down an ExecutorService.
     */
    public AbstractListenableAndInvalidatableProvider(Executor executor) {
        fListenerExecutor = executor;
    }

    /**
     * Helper method to be used by subclasses to fire folderCreated events
     *
     * @param path - Path of folder that was created
     */
    protected void fireFolderCreated(final StorageURI path) {
        // One task per listener, so a slow or throwing listener does not hold up queuing for the
        // rest. Delivery order depends on the executor.
        for (final FolderListener listener : fListeners) {
            fListenerExecutor.execute(new FireFolderCreated(listener, path));
        }
    }

    /**
     * Helper method to be used by subclasses to fire folderRemoved events
     *
     * @param path - Path of folder that was deleted
     */
    protected void fireFolderRemoved(final StorageURI path) {
        for (final FolderListener listener : fListeners) {
            fListenerExecutor.execute(new FireFolderRemoved(listener, path));
        }
    }

    /**
     * Add FolderListener to this provider.
     *
     * @param listener - The FolderListener to be notified
     */
    @Override
    public void addFolderListener(final FolderListener listener) {
        // Duplicates are kept. A listener added twice is notified twice, and each remove drops one
        // occurrence.
        fListeners.add(listener);
    }

    /**
     * Remove a FolderListener from this provider
     *
     * @param listener - The FolderListener to stop notifying
     */
    @Override
    public void removeFolderListener(final FolderListener listener) {
        fListeners.remove(listener);
    }

    /**
     * Shutdown executor so that no more events are fired for FolderListeners.  This call waits up to 10 seconds
     * for currently executing listeners to complete
     */
    @Override
    public void dispose() {
        PackageLogger.LOGGER.fine("Disposing of AbstractListenableAndInvalidatableProvider");

        // Drops queued events that have not started and interrupts running ones. The wait is
        // capped at 10 seconds, and its result is ignored.
        if (!(fListenerExecutor instanceof ExecutorService)) {
            return;
        }
        final ExecutorService executorService = (ExecutorService) fListenerExecutor;
        executorService.shutdownNow();
        try {
            executorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller can still observe it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Captures the listener and path when the event fires, so later list changes do not affect
     * queued tasks.
     */
    private static abstract class FireFolderListener implements Runnable {
        protected final FolderListener fListener;
        protected final StorageURI fPath;

        private FireFolderListener(final FolderListener listener, final StorageURI path) {
            this.fPath = path;
            this.fListener = listener;
        }
    }

    private static class FireFolderCreated extends FireFolderListener {
        private FireFolderCreated(final FolderListener listener, final StorageURI path) {
            super(listener, path);
        }

        @Override
        public void run() {
            fListener.folderCreated(fPath);
        }
    }

    private static class FireFolderRemoved extends FireFolderListener {
        private FireFolderRemoved(final FolderListener listener, final StorageURI path) {
            super(listener, path);
        }

        @Override
        public void run() {
            fListener.folderRemoved(fPath);
        }
    }
}
