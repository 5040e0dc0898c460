/*
 * Formats a Resource as bucket, colon, path for log messages; for example, bucket a and path /b
 * give a:/b.
 */
package com.mathworks.storage.gds.requests;

import com.mathworks.webservices.gds.model.Resource;

final class ResourceStringBuilder {
	
	private ResourceStringBuilder() { }
	
	static String toString(Resource resource) {
		return resource.getBucket() + ":" + resource.getPath();
	}

}
