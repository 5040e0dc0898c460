// Stand-in for the storage service client library's reply FileContentWriteResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileContentWriteResponse {
}
