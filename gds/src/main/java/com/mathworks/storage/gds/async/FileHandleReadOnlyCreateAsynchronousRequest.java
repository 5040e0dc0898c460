/*
 * Sends a request to create a read-only file handle as an asynchronous request that never merges
 * with others. When it runs, it hands the requester an inner callback and the storage URI of its
 * location. The requester supplies a FileAccess connection, and the callback passes the stored
 * request object to createReadOnlyFileHandle and returns that response.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateResponse;

public final class FileHandleReadOnlyCreateAsynchronousRequest extends UnmergableAsynchronousRequest<FileHandleReadOnlyCreateResponse> {
	private final FileHandleReadOnlyCreateRequest fRequest;
	private final Location fLocation;
	
	public FileHandleReadOnlyCreateAsynchronousRequest(FileHandleReadOnlyCreateRequest request, Location location) {
		fRequest = request;
		fLocation = location;
	}
	
	@Override
	public FileHandleReadOnlyCreateResponse doMakeRequest(GDSRequester requester) throws ProviderException {
		// The inner class is non-static so that it can read fRequest from this instance.
		return requester.makeRequest(new WrappedFileHandleReadOnlyCreateRequest(), fLocation.getStorageURI());
	}
	
	private final class WrappedFileHandleReadOnlyCreateRequest implements WrappedGDSRequest0<FileHandleReadOnlyCreateResponse> {
		public FileHandleReadOnlyCreateResponse request (FileAccess fileAccess) {
			return fileAccess.createReadOnlyFileHandle(fRequest);
		}
	}
}
