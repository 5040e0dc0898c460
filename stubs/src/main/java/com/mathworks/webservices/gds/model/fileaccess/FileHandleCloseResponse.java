// Stand-in for the storage service client library's reply FileHandleCloseResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileHandleCloseResponse {
}
