// Stand-in for the storage service client library's reply FileChangeSummary (see GDSClientImpl).
package com.mathworks.webservices.gds.model.notification;

import com.mathworks.webservices.gds.model.Resource;

public class FileChangeSummary {
    private final Resource fResource;
    private final String fWatermark;

    public FileChangeSummary(Resource resource, String watermark) {
        fResource = resource;
        fWatermark = watermark;
    }

    public Resource getResource() {
        return fResource;
    }

    public String getWatermark() {
        return fWatermark;
    }
}
