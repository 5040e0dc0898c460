/*
 * Deletes each file or folder at once, with one request per call, and then tells the registered
 * listeners. isPermitted and isEmpty are not read, so nothing is rejected before the request is
 * made.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.requests.WrappedFileDeleteRequest;
import com.mathworks.storage.gds.requests.WrappedFolderDeleteRequest;
import com.mathworks.storage.provider.ProviderException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicDeleter implements Deleter {
    private final GDSRequester fRequester;
    /**
     * A copy-on-write list lets listeners be added while another thread is going through the list
     * to notify them.
     */
    private final List<OnDeletionListener> fListeners = new CopyOnWriteArrayList<OnDeletionListener>();

    public BasicDeleter(GDSRequester restClient) {
        fRequester = restClient;
    }

    public void removeFile(Location location,  boolean isPermitted) throws ProviderException {
        // If makeRequest throws, the exception reaches the caller and listeners are not told.
        fRequester.makeRequest(new WrappedFileDeleteRequest(), location);

        fireOnDeletion(location);
    }

    public void removeFolder(Location location, boolean isPermitted, boolean isEmpty) throws ProviderException {
        fRequester.makeRequest(new WrappedFolderDeleteRequest(), location);

        fireOnDeletion(location);
    }

    public void addDeletionListener (OnDeletionListener listener) {
        fListeners.add(listener);
    }

    private void fireOnDeletion(Location location) {
        for (OnDeletionListener listener : fListeners) {
            listener.onDeletion(location);
        }
    }
    /**
     * Nothing is ever queued here, so there is nothing to flush.
     */
    public void flushAllPendingDeletions() {}
}
