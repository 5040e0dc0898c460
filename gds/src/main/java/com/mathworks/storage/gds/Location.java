/*
 * Names a storage resource by URI and Resource and gives its name and parent; callers must call
 * hasParent before getParentLocation.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;

public interface Location {
    public StorageURI getStorageURI();

    public Resource getResource();

    public String getName();

    /**
     * Must call this before calling {@link #getParentLocation()}.
     */
    public boolean hasParent();

    public Location getParentLocation();
}
