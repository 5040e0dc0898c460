// Stand-in for the storage service client library's reply FileSummary (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import java.util.Date;

public class FileSummary {
    private final String fName;
    private final long fSize;
    private final Date fClientLastModifiedDate;
    private final boolean fWritable;
    private final String fWatermark;

    public FileSummary(String name, long size, Date clientLastModifiedDate, boolean writable, String watermark) {
        fName = name;
        fSize = size;
        fClientLastModifiedDate = clientLastModifiedDate;
        fWritable = writable;
        fWatermark = watermark;
    }

    public String getName() {
        return fName;
    }

    public long getSize() {
        return fSize;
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
}
