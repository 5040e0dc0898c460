/*
 * Sends an update-file request that replaces a resource's content with the bytes given to the
 * constructor, using an octet-stream content type. The resource comes in per call, so one instance
 * can write the same bytes to several files.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileUpdateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileUpdateResponse;

/**
 * A wrapped request to update the contents of a file in Generic Data Storage.
 */
public final class WrappedFileUpdateRequest implements WrappedGDSRequest1<FileUpdateResponse> {
	private final byte[] fContent;
	
	public WrappedFileUpdateRequest(byte[] fileContent) {
		// Keeps the caller's array itself, not a copy, so changes made before request runs are
		// sent.
		fContent = fileContent;
	}

	@Override
	public FileUpdateResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting update of file " + ResourceStringBuilder.toString(resource));
		return fileAccess.updateFile(new FileUpdateRequest()
			.withContent(fContent)
			.withContentType("application/octet-stream")
			.withResource(resource));
	}

}
