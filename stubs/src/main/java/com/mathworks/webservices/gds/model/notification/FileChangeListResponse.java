// Stand-in for the storage service client library's reply FileChangeListResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.notification;

import java.util.List;

public class FileChangeListResponse {
    private final String fCurrentWatermark;
    private final List<FileChangeSummary> fFolderChanges;
    private final List<FileChangeSummary> fFileChanges;

    public FileChangeListResponse(String currentWatermark, List<FileChangeSummary> folderChanges, List<FileChangeSummary> fileChanges) {
        fCurrentWatermark = currentWatermark;
        fFolderChanges = folderChanges;
        fFileChanges = fileChanges;
    }

    public String getCurrentWatermark() {
        return fCurrentWatermark;
    }

    public List<FileChangeSummary> getFolderChanges() {
        return fFolderChanges;
    }

    public List<FileChangeSummary> getFileChanges() {
        return fFileChanges;
    }
}
