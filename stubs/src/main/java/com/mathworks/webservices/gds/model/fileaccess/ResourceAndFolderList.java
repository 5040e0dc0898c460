// Stand-in for the storage service client library's reply ResourceAndFolderList (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;
import java.util.List;

public class ResourceAndFolderList {
    private final Resource fParentResource;
    private final FolderSummary fFolderSummary;
    private final List<FolderSummary> fFolders;
    private final List<FileSummary> fFiles;

    public ResourceAndFolderList(Resource parentResource, FolderSummary folderSummary, List<FolderSummary> folders, List<FileSummary> files) {
        fParentResource = parentResource;
        fFolderSummary = folderSummary;
        fFolders = folders;
        fFiles = files;
    }

    public Resource getParentResource() {
        return fParentResource;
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
