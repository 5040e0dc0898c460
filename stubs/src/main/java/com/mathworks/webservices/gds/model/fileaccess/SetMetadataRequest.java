// Stand-in for the storage service client library's request SetMetadataRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class SetMetadataRequest {
    private Resource fResource;
    private FileSystemMetadata fMetadata;

    public SetMetadataRequest withResource(Resource resource) {
        fResource = resource;
        return this;
    }

    public Resource getResource() {
        return fResource;
    }

    public SetMetadataRequest withMetadata(FileSystemMetadata metadata) {
        fMetadata = metadata;
        return this;
    }

    public FileSystemMetadata getMetadata() {
        return fMetadata;
    }
}
