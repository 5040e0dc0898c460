/*
 * Sends a set-metadata request that puts the timestamp given to the constructor into the
 * resource's client-last-modified field. The timestamp is fixed per instance, while the resource
 * comes in per call.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileSystemMetadata;
import com.mathworks.webservices.gds.model.fileaccess.SetMetadataRequest;
import com.mathworks.webservices.gds.model.fileaccess.SetMetadataResponse;

public final class WrappedSetMetadataRequest implements WrappedGDSRequest1<SetMetadataResponse> {
	/**
	 * Passed unchanged to withClientLastModified; this class does no conversion of its units.
	 */
	private final long fTimeStamp;
	
	public WrappedSetMetadataRequest(long timeStamp) {
		fTimeStamp = timeStamp;
	}

	@Override
	public SetMetadataResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting setting metadata of " + ResourceStringBuilder.toString(resource));
		return fileAccess.setMetadata(new SetMetadataRequest()
			.withResource(resource)
			.withMetadata(new FileSystemMetadata()
				.withClientLastModified(fTimeStamp)
			)
		);
	}

}
