/*
 * Builds and sends a create-file request for the resource passed to request. The content type is
 * always octet-stream, and the content is either the bytes given to the constructor or an empty
 * array.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateResponse;

public final class WrappedFileCreateRequest implements WrappedGDSRequest1<FileCreateResponse> {
	
	/**
	 * A shared zero-length array lets the no-argument constructor create an empty file without a
	 * new allocation for each instance.
	 */
	private static final byte[] EMPTY_CONTENT = new byte[0];
	private final byte[] fContent;
	
	public WrappedFileCreateRequest(byte[] fileContent) {
		// Keeps the caller's array itself, not a copy, so changes made to it before request runs
		// are the ones sent.
		fContent = fileContent;
	}
	
	public WrappedFileCreateRequest() {
		fContent = EMPTY_CONTENT;
	}
	
	public FileCreateResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting creation of file " + ResourceStringBuilder.toString(resource));
		return fileAccess.createFile(new FileCreateRequest()
				.withContent(fContent)
				.withContentType("application/octet-stream")
				.withResource(resource));
	}

}
