/*
 * Carries one file content read and its Location to a consumer of the asynchronous requester. When
 * the task runs, doMakeRequest gives GDSRequester an inner wrapper together with the location's
 * storage URI. The requester calls the wrapper back with a FileAccess, and the wrapper sends the
 * stored read request unchanged.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadResponse;

/**
 * Reads content from a file. Reads are never merged.
 */
public final class FileContentReadAsynchronousRequest extends UnmergableAsynchronousRequest<FileContentReadResponse> {

    private final Location fLocation;
    private final FileContentReadRequest fRequest;

    public FileContentReadAsynchronousRequest(FileContentReadRequest readRequest, Location location) {
        fRequest = readRequest;
        fLocation = location;
    }

    @Override
    protected FileContentReadResponse doMakeRequest(GDSRequester requester) throws ProviderException {
        // A new wrapper is made on each call; it only reads fRequest, so a repeated call sends the
        // same read again.
        return requester.makeRequest(new WrappedFileContentReadRequest(), fLocation.getStorageURI());
    }

    final private class WrappedFileContentReadRequest implements WrappedGDSRequest0<FileContentReadResponse> {
        @Override
        public FileContentReadResponse request(FileAccess access) {
            return access.readFileContent(fRequest);
        }
    }
}
