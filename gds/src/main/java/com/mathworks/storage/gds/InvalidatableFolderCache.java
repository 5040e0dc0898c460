/*
 * Adds ways to drop cached folder entries to FolderMetadataAccess: all entries, one location, or
 * recursively from a start location. Each can be narrowed by a FolderCache.FolderPredicate, and
 * the recursive forms also take a FireFolderCallback.
 */
package com.mathworks.storage.gds;

/**
 * Contract for FolderCache implementations that can invalidate location cache entries.
 */
public interface InvalidatableFolderCache extends FolderMetadataAccess {

  void invalidateAll();

  void invalidate(Location invalidateLocation);

  void invalidateIf(final Location invalidateLocation, final FolderCache.FolderPredicate filter);

  void invalidateRecursively(final Location startLocation, FireFolderCallback fireFolderCallback);

  void invalidateRecursivelyIf(final Location startLocation, final FolderCache.FolderPredicate filter, final FireFolderCallback fireFolderCallback);
}
