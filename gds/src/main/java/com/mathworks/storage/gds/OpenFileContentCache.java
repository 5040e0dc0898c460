package com.mathworks.storage.gds;

import com.google.common.base.Predicate;

/**
 * A cache for {@code OpenFileContent}
 *
 * @see OpenFileContent
 */
public interface OpenFileContentCache {
    /** @see com.google.common.cache.Cache#get(Object) */
    OpenFileContent get(Location location);

    /** @see com.google.common.cache.Cache#refresh(Object) */
    void refresh(Location location);

    /** Releases the {@code OpenFileContent} */
    void release(Location location);

    /** @see com.google.common.cache.Cache#invalidate(Object) */
    void invalidate(Location location);

    /** @see com.google.common.cache.Cache#invalidate(Object) */
    void invalidateIf(Location location, ContentCacheLocationPredicate condition);

    /** see {@link OpenFileContentCache#invalidate(Location)} */
    void invalidateRecursively(Location location);

    /** see {@link OpenFileContentCache#invalidateIf(Location, ContentCacheLocationPredicate)} */
    void invalidateRecursivelyIf(Location location, ContentCacheLocationPredicate condition);

    /** @see com.google.common.cache.Cache#invalidateAll() */
    void invalidateAll();

    /**
     * This is a named Guava Predicate<Location>. The invalidateIf variants use it to decide, per
     * location, whether content is dropped.
     */
    public static interface ContentCacheLocationPredicate extends Predicate<Location> {
    }
}
