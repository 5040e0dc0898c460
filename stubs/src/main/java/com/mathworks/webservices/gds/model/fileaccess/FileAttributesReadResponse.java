// Stand-in for the storage service client library's reply FileAttributesReadResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileAttributesReadResponse {
}
