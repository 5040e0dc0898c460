// Stand-in for the storage service client library's reply FolderListResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import java.util.List;

public class FolderListResponse {
    private final FolderSummary fFolderSummary;
    private final List<FolderSummary> fFolders;
    private final List<FileSummary> fFiles;

    public FolderListResponse(FolderSummary folderSummary, List<FolderSummary> folders, List<FileSummary> files) {
        fFolderSummary = folderSummary;
        fFolders = folders;
        fFiles = files;
    }

    public FolderSummary getFolderSummary() {
        return fFolderSummary;
    }

    public List<FolderSummary> getFolders() {
        return fFolders;
    }

    public List<FileSummary> getFiles() {
        return fFiles;
    }
}
