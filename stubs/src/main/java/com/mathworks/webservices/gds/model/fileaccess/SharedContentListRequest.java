// Stand-in for the storage service client library's request SharedContentListRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class SharedContentListRequest {
}
