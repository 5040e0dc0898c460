/*
 * Sends a read-file request for the resource passed to request, logging its bucket:path at FINE
 * level first. The instance holds no state, so one instance can serve any number of resources.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileReadResponse;

/**
 * A wrapped request to read a stored file from Generic Data Storage.
 */
public final class WrappedFileReadRequest implements WrappedGDSRequest1<FileReadResponse> {

	@Override
	public FileReadResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting read of file " + ResourceStringBuilder.toString(resource));
		return fileAccess.readFile(new FileReadRequest().withResource(resource));
	}

}
