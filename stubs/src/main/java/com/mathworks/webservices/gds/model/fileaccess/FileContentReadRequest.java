// Stand-in for the storage service client library's request FileContentReadRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileContentReadRequest {
    private String fFileHandleId;
    private long fStartLocation;
    private int fLength;

    public FileContentReadRequest withFileHandleId(String fileHandleId) {
        fFileHandleId = fileHandleId;
        return this;
    }

    public String getFileHandleId() {
        return fFileHandleId;
    }

    public FileContentReadRequest withStartLocation(long startLocation) {
        fStartLocation = startLocation;
        return this;
    }

    public long getStartLocation() {
        return fStartLocation;
    }

    public FileContentReadRequest withLength(int length) {
        fLength = length;
        return this;
    }

    public int getLength() {
        return fLength;
    }
}
