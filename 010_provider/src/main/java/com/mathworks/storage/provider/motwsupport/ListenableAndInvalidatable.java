package com.mathworks.storage.provider.motwsupport;

/**
 * Realize this interface if you want to support dynamically adding and removing 
 * FolderListeners and the invalidation of the cache locally.
 */
public interface ListenableAndInvalidatable {
    /**
     * Registered listeners receive folder creation and removal events.
     */
    void addFolderListener(FolderListener listener);
    void removeFolderListener(FolderListener listener);
    /**
     * Drops locally cached state.
     */
    void invalidateCache();
}
