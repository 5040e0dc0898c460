// Stand-in for the storage service client library's request FileHandleReadOnlyCreateRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FileHandleReadOnlyCreateRequest {
    private Resource fResource;

    public FileHandleReadOnlyCreateRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
