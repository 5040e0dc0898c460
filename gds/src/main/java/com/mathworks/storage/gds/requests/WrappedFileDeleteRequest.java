/*
 * Sends a delete-file request for the resource passed to request, logging its bucket:path at FINE
 * level first. The instance holds no state, so one instance can serve any number of resources.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileDeleteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileDeleteResponse;

/**
 * A wrapped request to delete a file from a Generic Data Storage.
 */
public final class WrappedFileDeleteRequest implements WrappedGDSRequest1<FileDeleteResponse> {

	@Override
	public FileDeleteResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting deletion of file " + ResourceStringBuilder.toString(resource));
		return fileAccess.deleteFile(new FileDeleteRequest().withResource(resource));
	}

}
