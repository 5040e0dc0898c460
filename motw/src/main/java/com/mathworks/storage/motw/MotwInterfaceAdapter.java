/*
 * Implements MotwInterface for one mount by forwarding each call to a ListenableAndInvalidatable
 * provider. The mount point and mounted location are kept only to build FolderListenerAdapter
 * wrappers.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.motwsupport.ListenableAndInvalidatable;

import java.io.File;

public class MotwInterfaceAdapter implements MotwInterface {
    private final ListenableAndInvalidatable fProvider;
    private final File fMountPoint;
    private final StorageURI fMountedLocation;

    public MotwInterfaceAdapter(ListenableAndInvalidatable provider, File mountPoint, StorageURI location) {
        fProvider = provider;
        fMountPoint = mountPoint;
        fMountedLocation = location;
    }

    @Override
    public void invalidateCache() {
        fProvider.invalidateCache();
    }

    @Override
    public void reset() {
        fProvider.reset();
    }

    @Override
    public void setSessionID(String id) {
        fProvider.setSessionID(id);
    }

    @Override
    public void resetWithTimeout(long timeoutMillis) {
        fProvider.resetWithTimeout(timeoutMillis);
    }

    @Override
    public void addMotwFolderListener(MotwFolderListener listener) {
        fProvider.addFolderListener(new FolderListenerAdapter(listener, fMountPoint, fMountedLocation));
    }

    @Override
    public void removeMotwFolderListener(MotwFolderListener listener) {
        // A new wrapper is built here instead of keeping the one that was added; it equals the
        // earlier wrapper because FolderListenerAdapter equality and hash depend only on the
        // wrapped listener.
        fProvider.removeFolderListener(new FolderListenerAdapter(listener, fMountPoint, fMountedLocation));
    }
}
