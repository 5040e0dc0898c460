package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.FileAccess;

/**
 * Interface for a Generic Data Storage Request with the
 * specific Resource information for the specific file or folder
 * removed.
 *
 * @param <Response> The type of response object to return.
 */
public interface WrappedGDSRequest0<Response> {
	/**
	 * @param fileAccess An File Access connection to perform the request with.
	 * @return The response to the Generic Data Storage Request.
	 */
	public Response request(FileAccess fileAccess);
}
