// Stand-in for the storage service client library's reply SharedContent (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import java.util.List;

public class SharedContent {
    private final String fSharedBy;
    private final List<SharedFolderSummary> fSharedFolders;

    public SharedContent(String sharedBy, List<SharedFolderSummary> sharedFolders) {
        fSharedBy = sharedBy;
        fSharedFolders = sharedFolders;
    }

    public String getSharedBy() {
        return fSharedBy;
    }

    public List<SharedFolderSummary> getSharedFolders() {
        return fSharedFolders;
    }
}
