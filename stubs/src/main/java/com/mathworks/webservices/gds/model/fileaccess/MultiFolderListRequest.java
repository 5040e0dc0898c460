// Stand-in for the storage service client library's request MultiFolderListRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class MultiFolderListRequest {
}
