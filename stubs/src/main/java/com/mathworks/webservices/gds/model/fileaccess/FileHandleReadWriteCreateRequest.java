// Stand-in for the storage service client library's request FileHandleReadWriteCreateRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileHandleReadWriteCreateRequest {
    private Resource fResource;
    private FileCreateMode fCreateMode;
    private boolean fTruncate;

    public FileHandleReadWriteCreateRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }

    public FileHandleReadWriteCreateRequest withContentType(String contentType) {
        return this;
    }

    public FileHandleReadWriteCreateRequest withCreateMode(FileCreateMode createMode) {
        fCreateMode = createMode;
        return this;
    }

    public FileCreateMode getCreateMode() {
        return fCreateMode;
    }

    public FileHandleReadWriteCreateRequest withTruncate(boolean truncate) {
        fTruncate = truncate;
        return this;
    }

    public boolean isTruncate() {
        return fTruncate;
    }
}
