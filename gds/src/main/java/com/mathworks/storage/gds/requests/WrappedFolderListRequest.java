package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FolderListRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderListResponse;

/**
 * A wrapped request to list the contents of a folder in Generic Data Storage.
 */
public final class WrappedFolderListRequest implements WrappedGDSRequest1<FolderListResponse> {
	
	public FolderListResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting listing of folder " + ResourceStringBuilder.toString(resource));
		// This wrapper holds no state, so one instance can list any folder. Only the resource is
		// set.
		return fileAccess.listFolder(new FolderListRequest().withResource(resource));
	}

}
