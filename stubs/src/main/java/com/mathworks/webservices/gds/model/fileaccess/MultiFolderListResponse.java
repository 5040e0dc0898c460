// Stand-in for the storage service client library's reply MultiFolderListResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import java.util.List;

public class MultiFolderListResponse {
    private final List<ResourceAndFolderList> fFolders;

    public MultiFolderListResponse(List<ResourceAndFolderList> folders) {
        fFolders = folders;
    }

    public List<ResourceAndFolderList> getFolders() {
        return fFolders;
    }
}
