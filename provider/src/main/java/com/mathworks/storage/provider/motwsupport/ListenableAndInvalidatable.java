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
    /**
     * Waits for open writes, signs out and drops cached state; the next operation signs in again.
     */
    void reset();
    /**
     * Like reset, but waits at most timeoutMillis for open writes.
     */
    void resetWithTimeout(long timeoutMillis);
    /**
     * Hands a new session id to use at the next sign-in.
     */
    void setSessionID(String sessionID);
}
