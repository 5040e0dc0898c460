package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;

/**
 * Interface for a Generic Data Storage Request with the
 * specific source and target Resource information for the specific 
 * files or folders removed.
 *
 * @param <Response> The type of response object to return.
 */
public interface WrappedGDSRequest2<Response> {
	/**
	 * @param fileAccess An File Access connection to perform the request with.
	 * @param source The specific file or folder resource location to operate on.
	 * @param target The specific file or folder resource location to operate on.
	 * @return The response to the Generic Data Storage Request.
	 */
	public Response request(FileAccess fileAccess, Resource source, Resource target);
}
