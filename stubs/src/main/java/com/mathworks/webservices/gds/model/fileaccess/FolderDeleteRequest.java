// Stand-in for the storage service client library's request FolderDeleteRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class FolderDeleteRequest {
    private Resource fResource;
    private boolean fForceRecursive;

    public FolderDeleteRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }

    public FolderDeleteRequest withForceRecursive(boolean forceRecursive) {
        fForceRecursive = forceRecursive;
        return this;
    }

    public boolean isForceRecursive() {
        return fForceRecursive;
    }
}
