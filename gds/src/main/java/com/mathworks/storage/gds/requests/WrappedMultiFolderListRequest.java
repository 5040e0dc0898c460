/*
 * Logs a fine-level message, then sends a no-argument multi-folder listing request through the
 * given FileAccess and returns its response unchanged.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.MultiFolderListRequest;
import com.mathworks.webservices.gds.model.fileaccess.MultiFolderListResponse;

public final class WrappedMultiFolderListRequest implements WrappedGDSRequest0<MultiFolderListResponse> {

	@Override
	public MultiFolderListResponse request(FileAccess fileAccess) {
		PackageLogger.LOGGER.fine("Requesting multi folder listing");
		// A new request object is built on every call.
		return fileAccess.listMultiFolder(new MultiFolderListRequest());
	}
	
}
