// Stand-in for the storage service client library's request FileContentWriteRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileContentWriteRequest {
    private String fFileHandleId;
    private Long fStartLocation;
    private byte[] fContent;

    public FileContentWriteRequest withFileHandleId(String fileHandleId) {
        fFileHandleId = fileHandleId;
        return this;
    }

    public String getFileHandleId() {
        return fFileHandleId;
    }

    public FileContentWriteRequest withStartLocation(Long startLocation) {
        fStartLocation = startLocation;
        return this;
    }

    public Long getStartLocation() {
        return fStartLocation;
    }

    public FileContentWriteRequest withContent(byte[] content) {
        fContent = content;
        return this;
    }

    public byte[] getContent() {
        return fContent;
    }
}
