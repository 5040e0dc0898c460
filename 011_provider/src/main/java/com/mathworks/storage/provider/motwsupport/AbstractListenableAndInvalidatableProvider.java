package com.mathworks.storage.provider.motwsupport;

import com.mathworks.storage.provider.StorageURI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public abstract class AbstractListenableAndInvalidatableProvider implements ListenableAndInvalidatableProvider {
    /**
     * Copy-on-write lets listeners be added or removed while an event is fired. Each loop iterates
     * a snapshot.
     */
    private final List<FolderListener> fListeners = new CopyOnWriteArrayList<FolderListener>();
    private final Executor fListenerExecutor;

    public AbstractListenableAndInvalidatableProvider(Executor executor) {
        fListenerExecutor = executor;
    }

    /**
     * Each listener gets its own task on the executor. Timing and order across listeners depend on
     * that executor.
     */
    protected void fireFolderCreated(StorageURI uri) {
        for (FolderListener listener : fListeners) {
            fListenerExecutor.execute(new FireFolderCreated(listener, uri));
        }
    }

    protected void fireFolderRemoved(StorageURI uri) {
        for (FolderListener listener : fListeners) {
            fListenerExecutor.execute(new FireFolderRemoved(listener, uri));
        }
    }

    @Override
    public void addFolderListener(FolderListener listener) {
        // Duplicates are kept. A listener added twice is notified twice, and each remove drops one
        // occurrence.
        fListeners.add(listener);
    }

    @Override
    public void removeFolderListener(FolderListener listener) {
        fListeners.remove(listener);
    }

    /**
     * Listener and path are captured at fire time, so an already queued event still reaches a
     * listener removed afterwards.
     */
    private static abstract class FireFolderListener implements Runnable {
        protected final FolderListener fListener;
        protected final StorageURI fPath;

        private FireFolderListener(FolderListener listener, StorageURI path) {
            fPath = path;
            fListener = listener;
        }
    }

    private static class FireFolderCreated extends FireFolderListener {

        private FireFolderCreated(FolderListener listener, StorageURI path) {
            super(listener, path);
        }

        @Override
        public void run() {
            fListener.folderCreated(fPath);
        }
    }

    private static class FireFolderRemoved extends FireFolderListener {

        private FireFolderRemoved(FolderListener listener, StorageURI path) {
            super(listener, path);
        }

        @Override
        public void run() {
            fListener.folderRemoved(fPath);
        }
    }
}
