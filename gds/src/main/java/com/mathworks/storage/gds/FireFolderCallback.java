/*
 * Callback told the URI of each child folder a recursive invalidation removes.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.StorageURI;

public interface FireFolderCallback
{
    void callback(StorageURI folderURI);
}
