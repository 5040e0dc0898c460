// Stand-in for the storage service client library's request FolderCreateRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FolderCreateRequest {
    private Resource fResource;

    public FolderCreateRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }
}
