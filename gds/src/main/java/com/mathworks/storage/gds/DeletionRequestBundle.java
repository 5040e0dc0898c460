/*
 * Holds one pending delete request with its Location and flags that say whether the request still
 * needs to be sent. makeRequest decides what, if anything, goes to the GDSRequester. A superseded
 * bundle sends nothing. A recursive bundle sends a fresh recursive folder delete in place of the
 * wrapped request. Any other bundle sends its own wrapped request. The flags are plain fields with
 * no locking, so callers that share a bundle between threads must order their access themselves.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.requests.WrappedGDSRequest1;
import com.mathworks.storage.gds.requests.WrappedRecursiveFolderDeleteRequest;
import com.mathworks.storage.provider.ProviderException;

public class DeletionRequestBundle<T> {
    private final WrappedGDSRequest1<T> fWrappedReq;
    private final Location fLocation;
    /**
     * Fixed at construction; the setters cover only the superseded and ready flags.
     */
    private boolean fRecursiveDeletion = false;
    private boolean fSuperseded = false;
    private boolean fReadyToProcess = false;

    public WrappedGDSRequest1<T> getWrappedReq() {
        return fWrappedReq;
    }

    public Location getLocation() {
        return fLocation;
    }

    public boolean isRecursiveDeletion() {
        return fRecursiveDeletion;
    }

    public boolean isSuperseded() {
        return fSuperseded;
    }

    public void setSuperseded(boolean superseded) {
        fSuperseded = superseded;
    }

    public boolean isReadyToProcess() {
        return fReadyToProcess;
    }

    public void setReadyToProcess(boolean readyToProcess) {
        fReadyToProcess = readyToProcess;
    }

    DeletionRequestBundle(WrappedGDSRequest1<T> wrappedGDSRequest, Location location, boolean recursiveDeletion) {
        fWrappedReq = wrappedGDSRequest;
        fLocation = location;
        fRecursiveDeletion = recursiveDeletion;
    }
    /**
     * Convenient point for ignoring or issuing the delete request based on properties of the
     * current bundle
     */
    public void makeRequest(GDSRequester gdsRequester) throws ProviderException {
        // The superseded check comes first, so a superseded bundle sends nothing even if it is
        // also marked recursive.
        if (isSuperseded()) {
            PackageLogger.LOGGER.finest("DeletionRequestBundle superseded request for " + getLocation().toString() + " ignored at " + System.currentTimeMillis());
        } else {
            if (isRecursiveDeletion()) {
                PackageLogger.LOGGER.finest("DeletionRequestBundle makeRequest for " + getLocation().toString() + " is recursive, at " + System.currentTimeMillis());
                // The stored request is ignored here; the recursive delete is built new for the
                // same location.
                gdsRequester.makeRequest(new WrappedRecursiveFolderDeleteRequest(), getLocation());
            } else {
                PackageLogger.LOGGER.finest("DeletionRequestBundle makeRequest for " + getLocation().toString() + " is not recursive, at " + System.currentTimeMillis());
                gdsRequester.makeRequest(getWrappedReq(), getLocation());
            }
        }
    }
}
