// Stand-in for the storage service client library's reply FileCreateResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileCreateResponse {
}
