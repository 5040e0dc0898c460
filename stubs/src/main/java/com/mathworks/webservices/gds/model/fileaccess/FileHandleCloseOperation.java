// Stand-in for the storage service client library's file-handle close operations (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public enum FileHandleCloseOperation {
    COMMIT_CHANGES, ABORT_CHANGES
}
