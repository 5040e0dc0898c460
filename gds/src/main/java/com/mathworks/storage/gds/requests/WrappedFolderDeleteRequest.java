/*
 * Sends a delete-folder request for the resource without setting force-recursive, unlike
 * WrappedRecursiveFolderDeleteRequest. It logs the resource's bucket:path at FINE level first.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FolderDeleteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderDeleteResponse;

/**
 * A wrapped request to delete a folder from a Generic Data Storage.
 */
public final class WrappedFolderDeleteRequest implements WrappedGDSRequest1<FolderDeleteResponse> {
	
	public FolderDeleteResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting deletion of folder " + ResourceStringBuilder.toString(resource));
		return fileAccess.deleteFolder(new FolderDeleteRequest().withResource(resource));
	}
	
}
