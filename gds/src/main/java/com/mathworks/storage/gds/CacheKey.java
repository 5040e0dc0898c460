package com.mathworks.storage.gds;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.logging.Level;

public class CacheKey implements Location {
    private final Location fLocation;
    private final StorageURI fURIForComparison;

    public CacheKey(final Location location) {
        fLocation = location;
        StorageURI locationURI = fLocation.getStorageURI();
        try {
            // URI(scheme, authority, path, query, fragment) with null authority, query and
            // fragment keeps only the scheme and the path.
            locationURI = new StorageURI(new URI(locationURI.getScheme(), null, locationURI.getPath(), null, null));
        } catch (final URISyntaxException e) {
            // If the rebuild fails, the full URI is kept, and the key then compares on every part
            // of it.
            PackageLogger.LOGGER.log(Level.SEVERE, "Failed to convert StorageURI " + locationURI + " to a cache key.", e);
        }
        fURIForComparison = locationURI;
    }

    @Override
    public StorageURI getStorageURI() {
        return fLocation.getStorageURI();
    }

    @Override
    public Resource getResource() {
        return fLocation.getResource();
    }

    @Override
    public String getName() {
        return fLocation.getName();
    }

    @Override
    public boolean hasParent() {
        return fLocation.hasParent();
    }

    @Override
    public Location getParentLocation() {
        return fLocation.getParentLocation();
    }

    @Override
    public boolean equals(final Object another) {
        if (this == another) {
            return true;
        }
        // The exact-class check means a CacheKey never equals a plain Location with the same URI.
        if ((another == null) || (getClass() != another.getClass())) {
            return false;
        }

        final CacheKey key = (CacheKey) another;
        return Objects.equals(fURIForComparison, key.fURIForComparison);
    }

    @Override
    public int hashCode() {
        // Hashes the same reduced URI that equals compares, so equal keys give equal hashes.
        return fURIForComparison.hashCode();
    }
}
