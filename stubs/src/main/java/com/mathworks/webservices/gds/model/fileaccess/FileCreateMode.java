// Stand-in for the storage service client library's file-handle create modes (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public enum FileCreateMode {
    CREATE_OR_UPDATE, UPDATE
}
