// Stand-in for the storage service client library's configuration-management API (storage
// usage); the implementation is LocalStore.
package com.mathworks.webservices.gds;

import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetRequest;
import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetResponse;

public interface ConfigurationManagement {
    StorageUsageGetResponse getStorageUsage(StorageUsageGetRequest request);
}
