// Stand-in for the storage service client library's request FileHandleCloseRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileHandleCloseRequest {
    private String fFileHandleId;
    private FileHandleCloseOperation fOperation;

    public FileHandleCloseRequest withFileHandleId(String fileHandleId) {
        fFileHandleId = fileHandleId;
        return this;
    }

    public String getFileHandleId() {
        return fFileHandleId;
    }

    public FileHandleCloseRequest withOperation(FileHandleCloseOperation operation) {
        fOperation = operation;
        return this;
    }

    public FileHandleCloseOperation getOperation() {
        return fOperation;
    }
}
