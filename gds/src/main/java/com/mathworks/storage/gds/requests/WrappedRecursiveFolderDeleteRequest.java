/*
 * Sends a delete-folder request with force-recursive set to true, so the folder is deleted with
 * its contents. The log message is the same as for the plain folder delete.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FolderDeleteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderDeleteResponse;

public final class WrappedRecursiveFolderDeleteRequest implements WrappedGDSRequest1<FolderDeleteResponse> {
	
	public FolderDeleteResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting deletion of folder " + ResourceStringBuilder.toString(resource));
		return fileAccess.deleteFolder(new FolderDeleteRequest()
				.withForceRecursive(true)
				.withResource(resource));
	}
	
}
