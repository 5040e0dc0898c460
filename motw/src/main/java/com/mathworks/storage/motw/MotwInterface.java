/*
 * Per-mount control surface for folder listeners, cache invalidation, provider reset with or
 * without timeout, and session ID.
 */
package com.mathworks.storage.motw;

public interface MotwInterface {
    void addMotwFolderListener(MotwFolderListener listener);

    void removeMotwFolderListener(MotwFolderListener listener);

    void invalidateCache();

    void reset();

    void setSessionID(String id);

    void resetWithTimeout(long timeoutMillis);
}
