package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;

/**
 * Interface for a Generic Data Storage Request with the
 * specific Resource information for the specific file or folder
 * removed.
 *
 * @param <Response> The type of response object to return.
 */
public interface WrappedGDSRequest1<Response> {
	/**
	 * @param fileAccess An File Access connection to perform the request with.
	 * @param resource The specific file or folder resource location to operate on.
	 * @return The response to the Generic Data Storage Request.
	 */
	public Response request(FileAccess fileAccess, Resource resource);
}
