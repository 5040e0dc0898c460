// Stand-in for the storage service client library's reply FileHandleReadWriteCreateResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileHandleReadWriteCreateResponse {
    private final String fFileHandleId;
    private final boolean fFileCreated;
    private final long fFileSize;

    public FileHandleReadWriteCreateResponse(String fileHandleId, boolean fileCreated, long fileSize) {
        fFileHandleId = fileHandleId;
        fFileCreated = fileCreated;
        fFileSize = fileSize;
    }

    public String getFileHandleId() {
        return fFileHandleId;
    }

    public boolean getFileCreated() {
        return fFileCreated;
    }

    public long getFileSize() {
        return fFileSize;
    }
}
