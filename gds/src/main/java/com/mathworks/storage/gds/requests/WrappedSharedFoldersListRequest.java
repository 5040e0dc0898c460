/*
 * Asks for the list of shared content with an empty SharedContentListRequest. No resource is
 * needed, so the class uses the request form that takes only a FileAccess connection.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.SharedContentListRequest;
import com.mathworks.webservices.gds.model.fileaccess.SharedContentListResponse;

/**
 * A wrapped request to list the shared content in Generic Data Storage.
 */
public class WrappedSharedFoldersListRequest implements WrappedGDSRequest0<SharedContentListResponse> {

    @Override
	public SharedContentListResponse request(FileAccess fileAccess) {
		PackageLogger.LOGGER.fine("Requesting listing of shared content.");
		return fileAccess.listSharedContent(new SharedContentListRequest());
	}

}
