/*
 * Pairs a StorageURI with the GDS Resource for the same place, so either view can be handed out.
 * The bucket is built from the URI authority through AppBucket and the path is copied over. In the
 * other direction, a URI is assembled from a scheme and the resource's bucket and path. Equality
 * and hashing use the StorageURI alone.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;

import java.net.URI;
import java.net.URISyntaxException;

public final class DirectLocation implements Location {
    private final StorageURI fStorageURI;
    private final Resource fResource;

    public DirectLocation(final StorageURI storageURI) {
        fStorageURI = storageURI;
        // The URI authority is turned into the resource bucket through AppBucket, not copied
        // across as it stands.
        AppBucket appBucket = new AppBucket(fStorageURI.getAuthority());
        fResource = new Resource().withBucket(appBucket.getBucket()).withPath(fStorageURI.getPath());
    }

    public DirectLocation(String scheme, Resource resource) throws URISyntaxException {
        // The five-argument URI constructor quotes illegal characters in the path and throws
        // URISyntaxException when the parts cannot form a URI.
        URI uri = new URI(scheme, resource.getBucket(), resource.getPath(), null, null);
        fStorageURI = new StorageURI(uri);
        fResource = resource;
    }

    @Override
    public StorageURI getStorageURI() {
        return fStorageURI;
    }

    @Override
    public Resource getResource() {
        return fResource;
    }

    @Override
    public String getName() {
        return fStorageURI.getName();
    }

    @Override
    public boolean hasParent() {
        return fStorageURI.hasParent();
    }

    @Override
    public Location getParentLocation() {
        // The parent is built from the parent URI, so its Resource is derived again and not taken
        // from this one.
        return new DirectLocation(fStorageURI.getParent());
    }

    @Override
    public String toString() {
        return "DirectLocation{" +
                "fStorageURI=" + fStorageURI +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DirectLocation that = (DirectLocation) o;

        // Two locations are equal when their URIs match, even if their Resource objects differ.
        if (!fStorageURI.equals(that.fStorageURI)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return fStorageURI.hashCode();
    }
}
