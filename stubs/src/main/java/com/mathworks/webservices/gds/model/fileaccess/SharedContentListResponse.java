// Stand-in for the storage service client library's reply SharedContentListResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import java.util.List;

public class SharedContentListResponse {
    private final List<SharedContent> fSharedContents;

    public SharedContentListResponse(List<SharedContent> sharedContents) {
        fSharedContents = sharedContents;
    }

    public List<SharedContent> getSharedContents() {
        return fSharedContents;
    }
}
