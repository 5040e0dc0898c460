/*
 * Carries one file handle close request and its Location to a consumer of the asynchronous
 * requester. doMakeRequest gives GDSRequester an inner wrapper together with the location's
 * storage URI. The wrapper forwards the stored close request to the FileAccess it is handed.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseResponse;

/**
 * Closes a file handle.
 */
public final class FileHandleCloseAsynchronousRequest extends UnmergableAsynchronousRequest<FileHandleCloseResponse> {

    private final Location fLocation;
    private final FileHandleCloseRequest fRequest;

    public FileHandleCloseAsynchronousRequest(FileHandleCloseRequest request, Location location) {
        fLocation = location;
        fRequest = request;
    }

    @Override
    public FileHandleCloseResponse doMakeRequest(GDSRequester requester) throws ProviderException {
        return requester.makeRequest(new WrappedFileHandleCloseRequest(), fLocation.getStorageURI());
    }

    private final class WrappedFileHandleCloseRequest implements WrappedGDSRequest0<FileHandleCloseResponse> {
        @Override
        public FileHandleCloseResponse request(FileAccess access) {
            // The request object is sent as given; the response returned here becomes this task's
            // result.
            return access.closeFileHandle(fRequest);
        }
    }
}
