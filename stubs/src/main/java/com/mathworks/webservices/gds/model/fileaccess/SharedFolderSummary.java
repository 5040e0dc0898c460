// Stand-in for the storage service client library's reply SharedFolderSummary (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;
import java.util.Date;

public class SharedFolderSummary {
    private final Resource fResource;
    private final String fName;
    private final Date fLastModifiedDate;
    private final boolean fWritable;

    public SharedFolderSummary(Resource resource, String name, Date lastModifiedDate, boolean writable) {
        fResource = resource;
        fName = name;
        fLastModifiedDate = lastModifiedDate;
        fWritable = writable;
    }

    public Resource getResource() {
        return fResource;
    }

    public String getName() {
        return fName;
    }

    public Date getLastModifiedDate() {
        return fLastModifiedDate;
    }

    public boolean isWritable() {
        return fWritable;
    }
}
