// Stand-in for the storage service client library's request FileCreateRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileCreateRequest {
    private byte[] fContent;
    private Resource fResource;

    public FileCreateRequest withContent(byte[] content) {
        fContent = content;
        return this;
    }

    public byte[] getContent() {
        return fContent;
    }

    public FileCreateRequest withContentType(String contentType) {
        return this;
    }

    public FileCreateRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
