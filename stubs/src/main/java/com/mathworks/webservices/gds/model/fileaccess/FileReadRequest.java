// Stand-in for the storage service client library's request FileReadRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileReadRequest {
    private Resource fResource;

    public FileReadRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
