// Stand-in for the storage service client library's reply FolderSummary (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.AccessType;
import java.util.Date;

public class FolderSummary {
    private final String fName;
    private final Date fClientLastModifiedDate;
    private final boolean fWritable;
    private final String fWatermark;
    private final boolean fSharedFolder;
    private final AccessType fAccessType;

    public FolderSummary(String name, Date clientLastModifiedDate, boolean writable, String watermark, boolean sharedFolder, AccessType accessType) {
        fName = name;
        fClientLastModifiedDate = clientLastModifiedDate;
        fWritable = writable;
        fWatermark = watermark;
        fSharedFolder = sharedFolder;
        fAccessType = accessType;
    }

    public String getName() {
        return fName;
    }

    public Date getClientLastModifiedDate() {
        return fClientLastModifiedDate;
    }

    public boolean isWritable() {
        return fWritable;
    }

    public String getWatermark() {
        return fWatermark;
    }

    public boolean isSharedFolder() {
        return fSharedFolder;
    }

    public AccessType getAccessType() {
        return fAccessType;
    }
}
