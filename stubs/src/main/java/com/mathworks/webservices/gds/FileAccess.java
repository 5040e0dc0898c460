// Stand-in for the storage service client library's file-access API (FileAccess); the
// implementation is LocalStore.
package com.mathworks.webservices.gds;

import com.mathworks.webservices.gds.model.fileaccess.*;

public interface FileAccess {
    FileCreateResponse createFile(FileCreateRequest request);

    FileDeleteResponse deleteFile(FileDeleteRequest request);

    FileReadResponse readFile(FileReadRequest request);

    FileUpdateResponse updateFile(FileUpdateRequest request);

    FolderCreateResponse createFolder(FolderCreateRequest request);

    FolderDeleteResponse deleteFolder(FolderDeleteRequest request);

    FolderListResponse listFolder(FolderListRequest request);

    MoveResponse move(MoveRequest request);

    MultiFolderListResponse listMultiFolder(MultiFolderListRequest request);

    SetMetadataResponse setMetadata(SetMetadataRequest request);

    SharedContentListResponse listSharedContent(SharedContentListRequest request);

    FileAttributesReadResponse readFileAttributes(FileAttributesReadRequest request);

    FileHandleReadOnlyCreateResponse createReadOnlyFileHandle(FileHandleReadOnlyCreateRequest request);

    FileHandleReadWriteCreateResponse createReadWriteFileHandle(FileHandleReadWriteCreateRequest request);

    FileHandleCloseResponse closeFileHandle(FileHandleCloseRequest request);

    FileContentReadResponse readFileContent(FileContentReadRequest request);

    FileContentWriteResponse writeFileContent(FileContentWriteRequest request);
}
