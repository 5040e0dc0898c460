/*
 * Sends a move request from a source resource to a target resource, logging both as bucket:path at
 * FINE level. The overwrite flag is fixed when the object is built and applies to every move made
 * through it.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.MoveRequest;
import com.mathworks.webservices.gds.model.fileaccess.MoveResponse;

/**
 * A wrapped request to move a file or folder from one Generic Data Storage
 * location to another.
 */
public final class WrappedMoveRequest implements WrappedGDSRequest2<MoveResponse> {
	/**
	 * Passed as withTargetOverwrite on each request; true lets the move overwrite a target that
	 * already exists.
	 */
	private final boolean fOverwriteTarget;

	public WrappedMoveRequest(boolean overwriteTarget) {
		fOverwriteTarget = overwriteTarget;
	}

	@Override
	public MoveResponse request(FileAccess fileAccess, Resource source, Resource target) {
		PackageLogger.LOGGER.fine("Requesting move of " + ResourceStringBuilder.toString(source) +
			" to " + ResourceStringBuilder.toString(target));
		return fileAccess.move(new MoveRequest()
			.withSource(source)
			.withTarget(target)
			.withTargetOverwrite(fOverwriteTarget));
	}
}
