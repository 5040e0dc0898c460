/*
 * Contract for deleting files and folders at a Location, with permission and emptiness flags,
 * deletion listeners and a flush of pending deletions.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.ProviderException;

public interface Deleter {
    void removeFile(Location location, boolean isPermitted) throws ProviderException;
    void removeFolder(Location location, boolean isPermitted, boolean isEmpty) throws ProviderException;
    void addDeletionListener(OnDeletionListener onDeletionListener);
    void flushAllPendingDeletions();
}
