// Stand-in for the storage service client library's request FileAttributesReadRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileAttributesReadRequest {
    private Resource fResource;

    public FileAttributesReadRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
