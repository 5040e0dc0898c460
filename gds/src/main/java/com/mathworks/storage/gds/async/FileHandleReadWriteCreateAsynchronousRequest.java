/*
 * Sends a request to create a read-write file handle as an asynchronous request that never merges
 * with others. When it runs, it hands the requester an inner callback and the storage URI of its
 * location. The requester supplies a FileAccess connection, and the callback passes the stored
 * request object to createReadWriteFileHandle and returns that response.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateResponse;

public final class FileHandleReadWriteCreateAsynchronousRequest extends UnmergableAsynchronousRequest<FileHandleReadWriteCreateResponse> {
	private final FileHandleReadWriteCreateRequest fRequest;
	private final Location fLocation;
	
	public FileHandleReadWriteCreateAsynchronousRequest(FileHandleReadWriteCreateRequest request, Location location) {
		fRequest = request;
		fLocation = location;
	}
	
	@Override
	public FileHandleReadWriteCreateResponse doMakeRequest(GDSRequester requester) throws ProviderException {
		// The inner class is non-static so that it can read fRequest from this instance.
		return requester.makeRequest(new WrappedFileHandleReadWriteCreateRequest(), fLocation.getStorageURI());
	}
	
	private final class WrappedFileHandleReadWriteCreateRequest implements WrappedGDSRequest0<FileHandleReadWriteCreateResponse> {
		public FileHandleReadWriteCreateResponse request (FileAccess fileAccess) {
			return fileAccess.createReadWriteFileHandle(fRequest);
		}
	}
}
