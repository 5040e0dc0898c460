// Stand-in for the storage service client library's metadata FileSystemMetadata (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileSystemMetadata {
    private long fClientLastModified;

    public FileSystemMetadata withClientLastModified(long clientLastModified) {
        fClientLastModified = clientLastModified;
        return this;
    }

    public long getClientLastModified() {
        return fClientLastModified;
    }
}
