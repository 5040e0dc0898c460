// Stand-in for the storage service client library's request FileUpdateRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileUpdateRequest {
    private byte[] fContent;
    private Resource fResource;

    public FileUpdateRequest withContent(byte[] content) {
        fContent = content;
        return this;
    }

    public byte[] getContent() {
        return fContent;
    }

    public FileUpdateRequest withContentType(String contentType) {
        return this;
    }

    public FileUpdateRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
