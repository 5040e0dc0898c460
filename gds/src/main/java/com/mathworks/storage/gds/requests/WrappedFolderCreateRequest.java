/*
 * Sends a create-folder request for the resource passed to request, logging its bucket:path at
 * FINE level first. The instance holds no state.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FolderCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderCreateResponse;

public final class WrappedFolderCreateRequest implements WrappedGDSRequest1<FolderCreateResponse> {

	public FolderCreateResponse request(FileAccess fileAccess, Resource resource) {
		PackageLogger.LOGGER.fine("Requesting creation of folder " + ResourceStringBuilder.toString(resource));
		return fileAccess.createFolder(new FolderCreateRequest().withResource(resource));
	}
}
