// Stand-in for the storage service client library's request FileDeleteRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileDeleteRequest {
    private Resource fResource;

    public FileDeleteRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
