// Stand-in for the storage service client library's reply SetMetadataResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class SetMetadataResponse {
}
