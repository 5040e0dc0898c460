// Stand-in for the storage service client library's request FileChangeListRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.notification;

public class FileChangeListRequest {
    private String fWatermark;

    public FileChangeListRequest withWatermark(String watermark) {
        fWatermark = watermark;
        return this;
    }

    public String getWatermark() {
        return fWatermark;
    }
}
