// Stand-in for the storage service client library's reply FileHandleReadOnlyCreateResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileHandleReadOnlyCreateResponse {
    private final String fFileHandleId;
    private final long fFileSize;

    public FileHandleReadOnlyCreateResponse(String fileHandleId, long fileSize) {
        fFileHandleId = fileHandleId;
        fFileSize = fileSize;
    }

    public String getFileHandleId() {
        return fFileHandleId;
    }

    public long getFileSize() {
        return fFileSize;
    }
}
