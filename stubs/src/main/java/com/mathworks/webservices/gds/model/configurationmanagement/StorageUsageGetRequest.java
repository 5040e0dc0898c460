// Stand-in for the storage service client library's request StorageUsageGetRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.configurationmanagement;

public class StorageUsageGetRequest {
}
