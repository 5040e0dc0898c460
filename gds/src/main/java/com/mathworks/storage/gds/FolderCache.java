/*
 * Wraps a Guava LoadingCache of folder listings, converting every location to a CacheKey the same
 * way for lookups, puts and invalidations. The static factories build either a normal cache or one
 * whose spec disables caching, so that each get goes straight to the loader. Recursive
 * invalidation walks the cached listing of a folder. It descends into child folders that are
 * cached themselves, removes each child key and reports its URI to an optional callback, and only
 * then removes the top folder.
 */
package com.mathworks.storage.gds;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

import java.util.Set;
import java.util.concurrent.ExecutionException;

public class FolderCache implements InvalidatableFolderCache
{
    private final LoadingCache<Location, Folder> fCache;

    public static CacheBuilder<Object, Object> nullCacheBuilder()
    {
        // disableCaching yields a spec with maximum size zero, so a loaded folder is evicted at
        // once and every get runs the loader again.
        return CacheBuilder.from(CacheBuilderSpec.disableCaching());
    }

    public static CacheBuilder<Object, Object> defaultCacheBuilder()
    {
        return CacheBuilder.newBuilder();
    }

    public static FolderCache nullCache(CacheLoader<Location, Folder> loader)
    {
        return new FolderCache(nullCacheBuilder().build(loader));
    }

    public static FolderCache defaultCache(CacheLoader<Location, Folder> loader)
    {
        return new FolderCache(defaultCacheBuilder().build(loader));
    }

    public FolderCache(LoadingCache<Location, Folder> cache)
    {
        fCache = cache;
    }

    @Override
    public Folder get(Location location) throws ProviderException
    {
        try
        {
            // A miss runs the loader. A checked exception from it arrives wrapped in
            // ExecutionException, and its cause is rethrown as a ProviderException when it is one,
            // otherwise as an unchecked exception.
            return fCache.get(toCacheKey(location));
        }
        catch (ExecutionException ex)
        {
            // unwrap ProviderException if it was thrown
            Throwables.propagateIfInstanceOf(ex.getCause(), ProviderException.class);

            // rethrow any other cause as an unchecked exception
            throw Throwables.propagate(ex.getCause());
        }
    }

    @Override
    public Folder getIfPresent(final Location location)
    {
        // Never runs the loader; a location that is not cached gives null.
        return fCache.getIfPresent(toCacheKey(location));
    }

    public void put(final Location location, final Folder folderMetadata)
    {
        // Replaces any listing already cached for this key.
        fCache.put(toCacheKey(location), folderMetadata);
    }

    public void invalidateIf(final Location location, final FolderPredicate predicate)
    {
        final CacheKey key = toCacheKey(location);
        // Reads without loading, so an uncached folder is never fetched just to test the predicate
        // and is left alone.
        final Folder metadata = fCache.getIfPresent(key);
        if(metadata != null && predicate.apply(metadata))
        {
            fCache.invalidate(key);
        }
    }

    /**
     * Removes a {@link Folder} from the cache if it is present.
     *
     * @param location the resources whose {@link Folder} to remove
     */
    @Override
    public void invalidate(Location location)
    {
        PackageLogger.LOGGER.finest("invalidate("+location+")");
        fCache.invalidate(toCacheKey(location));
    }

    /**
     * Invalidates the cached folder at {@code location} and all cached folders under it.
     */
    @Override
    public void invalidateRecursively(Location location, FireFolderCallback fireFolderCallback)
    {
        PackageLogger.LOGGER.finest("invalidateRecursively("+location+")");
        // The child names come only from the cached listing, so when the top folder is not cached
        // nothing at all is removed.
        Folder topFolder = fCache.getIfPresent(toCacheKey(location));
        if(null != topFolder)
        {
            // Children are cleared while the top listing still exists and is only removed
            // afterwards.
            doRecursiveInvalidation(topFolder, location, fireFolderCallback);
            fCache.invalidate(toCacheKey(location));
        }
    }

    /**
     * Invalidates the cached folder at {@code location} and all cached folders under it.
     *
     * @param location The location of folder to be invalidated.
     * @param predicate A {@link com.mathworks.storage.gds.FolderCache.FolderPredicate} to apply to the top folder; if it applies, invalidation is
     *                  applied to all folders under the top folder.
     */
    @Override
    public void invalidateRecursivelyIf(final Location location, final FolderPredicate predicate, FireFolderCallback fireFolderCallback)
    {
        PackageLogger.LOGGER.finest("invalidateRecursivelyIf("+location+")");
        final CacheKey key = toCacheKey(location);
        final Folder metadata = fCache.getIfPresent(key);

        if (null != metadata)
        {
            // The predicate is tested once, on the top folder's listing; descendants are removed
            // without being tested.
            if (predicate.apply(metadata))
            {
                doRecursiveInvalidation(metadata, location, fireFolderCallback);
                fCache.invalidate(toCacheKey(location));
            }
        }

    }

    /**
     * Depth first: if /a lists b and the cached /a/b lists c, the callback sees /a/b/c before
     * /a/b. The top location itself is never passed to the callback.
     */
    private void doRecursiveInvalidation(final Folder folder, final Location location, FireFolderCallback fireFolderCallback)
    {
        Set<FolderMetadata> children = folder.getFolders();
        StorageURI oldRootStorageURI = location.getStorageURI();

        for (FolderMetadata child : children)
        {
            // The child URI is the parent URI extended by the child's name from the listing.
            final StorageURI subElementStorageURI = new StorageURI(oldRootStorageURI, child.getName());
            final Location subElementLocation = new DirectLocation(subElementStorageURI);
            final Folder subElementFolder = fCache.getIfPresent(toCacheKey(subElementLocation));

            if (null != subElementFolder)
            {
                doRecursiveInvalidation(subElementFolder, subElementLocation, fireFolderCallback);
            }
            // Runs even when the child was not cached, which is a no-op in Guava, so every child
            // named in the listing is still reported to the callback.
            fCache.invalidate(toCacheKey(subElementLocation));

            // The callback is optional; null skips notification.
            if(null != fireFolderCallback)
            {
                fireFolderCallback.callback(subElementStorageURI);
            }
        }
    }

    /**
     * Removes all {@link Folder} objects from the cache.
     */
    @Override
    public void invalidateAll()
    {
        fCache.invalidateAll();
    }

    private static CacheKey toCacheKey(Location location)
    {
        return new CacheKey(location);
    }

    /**
     * Tests a cached Folder listing; used by invalidateIf and invalidateRecursivelyIf to decide
     * whether to remove it.
     */
    public interface FolderPredicate extends Predicate<Folder>
    {
    }
}
