// Stand-in for the storage service client library's reply StorageUsageGetResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.configurationmanagement;

public class StorageUsageGetResponse {
    private final Long fUsageQuota;
    private final Long fStorageUsage;

    public StorageUsageGetResponse(Long usageQuota, Long storageUsage) {
        fUsageQuota = usageQuota;
        fStorageUsage = storageUsage;
    }

    public Long getUsageQuota() {
        return fUsageQuota;
    }

    public Long getStorageUsage() {
        return fStorageUsage;
    }
}
