package com.mathworks.storage.gds;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds one FileSystemOpenFileContent per location. Each entry weighs its bytes cached, and
 * entries are evicted by total weight or by idle time. Any removal other than a replacement
 * invalidates the removed content.
 */
public class FileSystemOpenFileContentCache implements OpenFileContentCache
{
    private final LoadingCache<Location, FileSystemOpenFileContent> fContent;

    /**
     * As an instance field initializer, this runs before the constructor body, so it is set before
     * maximumWeight reads it. A total space of 100,000,000,000 gives a default limit of
     * 95,000,000,000.
     */
    private final long MAX_CACHE_SIZE = Long.getLong("com.mathworks.storage.gds.MaxCacheSize",
            (long)(FileSystemOpenFileContent.getTotalSpace() * 0.95));
    /**
     * Read once, when the class loads. The value is in minutes and defaults to 10.
     */
    private static final long CONTENT_CACHE_EXPIRES_AFTER =
            Long.getLong("com.mathworks.storage.gds.ContentCacheExpiresAfter", 10); //minutes

    public FileSystemOpenFileContentCache()
    {
        PackageLogger.LOGGER.fine("Using FileSystemOpenFileContentCache");
        fContent = CacheBuilder.newBuilder()
                .weigher(new SpaceWeigher())
                        //By default the maximum is 95% of the file system's total size,
                        //to keep the cache from eating the entire drive space on the user's computer.
                .maximumWeight(MAX_CACHE_SIZE)
                        // Items expire if they weren't referenced for CONTENT_CACHE_EXPIRES_AFTER minutes.
                .expireAfterAccess(CONTENT_CACHE_EXPIRES_AFTER , TimeUnit.MINUTES)
                        //this removal listener invalidates the FileSystemOpenFileContent objects when they
                        //are removed for any reason other than being replaced
                .removalListener(new LocationFileSystemOpenFileContentRemovalListener())
                .build(new LocationFileSystemOpenFileContentCacheLoader());
    }

    @Override
    public OpenFileContent get(Location location)
    {
        // Every lookup goes through toCacheKey, so get, refresh and the invalidate methods all use
        // the same key form.
        CacheKey key = toCacheKey(location);
        // A miss loads new content. A failure while loading surfaces as an unchecked exception.
        return fContent.getUnchecked(key);
    }

    @Override
    public void refresh(Location location)
    {
        CacheKey key = toCacheKey(location);
        // reload hands back the same object, so the entry keeps its content. The resulting
        // REPLACED notification does not invalidate it. A location that is not cached is loaded
        // instead.
        fContent.refresh(key);
    }

    /**
     * Releases this item from the cache. Nothing happens if the location is not in the cache.
     */
    @Override
    public void release(Location location)
    {
        PackageLogger.LOGGER.finest("Releasing for " + location.toString());
        doInvalidate(toCacheKey(location));
    }

    /**
     * Removes all {@link OpenFileContent} objects from the cache.
     * The removal listener calls invalidate on each OpenFileContent object removed from the cache.
     */
    @Override
    public void invalidateAll()
    {
        // These keys are already cache keys, so they are passed on without wrapping. Each removal
        // goes through the removal listener.
        Set<Location> cachedLocations = fContent.asMap().keySet();
        for (Location location : cachedLocations)
        {
            doInvalidate(location);
        }
    }

    /**
     * Removes a {@link OpenFileContent} from the cache if it is present.
     *
     * @param location the location of the content to remove
     */
    @Override
    public void invalidate(Location location)
    {
        PackageLogger.LOGGER.finest("Invalidating for " + location.toString());
        doInvalidate(toCacheKey(location));
    }

    /**
     * Removes a {@link OpenFileContent} from the cache if it is present and if
     * the {@code predicate} applied to the {@code location} returns {@code true}.
     *
     * @param location  the location of the content to remove
     * @param predicate the predicate to determine whether the location should be removed
     */
    @Override
    public void invalidateIf(Location location, OpenFileContentCache.ContentCacheLocationPredicate predicate)
    {
        // The predicate is given the cache key, not the location as passed in.
        CacheKey cacheKey = toCacheKey(location);

        // invalidate if the predicate returned true
        if (predicate.apply(cacheKey))
        {
            doInvalidate(cacheKey);
        }
    }

    private void doInvalidate(Location location)
    {
        fContent.invalidate(location);
    }

    /**
     * Scans every cached key, so the cost grows with the cache size. The given location itself is
     * not removed, only entries below it.
     */
    private void doInvalidateRecursively(Location location)
    {
        for (Location cachedKey : fContent.asMap().keySet())
        {
            if (isAncestor(location, cachedKey))
            {
                doInvalidate(cachedKey);
            }
        }
    }

    /**
     * Invalidates the cached content of all locations below the given location.
     */
    @Override
    public void invalidateRecursively(Location location)
    {
        doInvalidateRecursively(toCacheKey(location));
    }

    /**
     * Invalidates the cached content of all locations below the given location.
     *
     * @param predicate A {@link ContentCacheLocationPredicate} to apply to the top location; if it applies, invalidation is
     *                  applied to all locations under it.
     */
    @Override
    public void invalidateRecursivelyIf(Location location, OpenFileContentCache.ContentCacheLocationPredicate predicate)
    {
        CacheKey cacheKey = toCacheKey(location);

        // invalidate if the predicate returned true
        if (predicate.apply(cacheKey))
        {
            doInvalidateRecursively(cacheKey);
        }
    }

    /**
     * Looks up and returns true if there is a cached content for the passed location.
     *
     * @param location The location to lookup
     * @return True, if there is a cached content for the passed location, false otherwise.
     */
    public boolean hasLocation(Location location)
    {
        // Reads through the map view, so a missing location is not loaded.
        return fContent.asMap().get(toCacheKey(location)) != null;
    }

    private static CacheKey toCacheKey(Location location)
    {
        return new CacheKey(location);
    }

    /**
     * Only the parents of descendant are compared, so a location is never its own ancestor.
     */
    private boolean isAncestor(Location ancestor, Location descendant)
    {
        while (descendant.hasParent())
        {
            descendant = descendant.getParentLocation();
            if (toCacheKey(descendant).equals(ancestor))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Used by the cache, calculates the content's 'Weight' by returning the {@link FileSystemOpenFileContent}
     * object's 'bytes cached value'. The weigher is used to decide when entries should be evicted.
     */
    private static class SpaceWeigher implements Weigher<Location, FileSystemOpenFileContent>
    {
        @Override
        public int weigh(final Location location, final FileSystemOpenFileContent content)
        {
            // Guava weighs an entry only when it is stored. Later growth in bytes cached counts
            // only after the entry is stored again, for example by refresh.
            // Capped at the largest int, so content of 2 GiB or more does not wrap to a small weight.
            int weight = (int) Math.min(content.getBytesCached(), Integer.MAX_VALUE);
            PackageLogger.LOGGER.finest("Weight for " + location.toString() + " computed as 'bytes cached': " + weight);
            //Objects of size 0 are given a weight of 1.
            if (weight == 0)
            {
                weight++;
            }

            // Guava rejects negative weights, so they are clamped to 0. A zero size is raised to 1
            // above, so empty content still counts toward the limit.
            if (weight < 0)
            {
                return 0;
            }

          return weight;
        }
    }

    /**
     * A cache listener is called when an object is removed, for any reason.
     * Unless the object was replaced, invalidate is called on the object removed. This usually happens
     * when the object is evicted from the cache due to a size limit or inactivity, or when it is invalidated.
     */
    private static class LocationFileSystemOpenFileContentRemovalListener
            implements RemovalListener<Location, FileSystemOpenFileContent>
    {
        public void onRemoval(RemovalNotification<Location, FileSystemOpenFileContent> notification)
        {
            PackageLogger.LOGGER.finest("Removing with notification " + notification.toString());

            // A REPLACED value is the same object that reload put back, and it is still live in
            // the cache. All other causes (explicit, size, expiry) invalidate it.
            if (!notification.getCause().equals(RemovalCause.REPLACED))
            {
                notification.getValue().invalidate();
            }
        }
    }

    /**
     * Used by the cache, loads a content for a location into the cache.
     */
    private static class LocationFileSystemOpenFileContentCacheLoader extends CacheLoader<Location, FileSystemOpenFileContent>
    {
        @Override
        public FileSystemOpenFileContent load(final Location location)
        {
            // One new content object is built per location on a miss.
            return new FileSystemOpenFileContent(location);
        }

        //Reloading keeps the existing content.
        @Override
        public ListenableFuture<FileSystemOpenFileContent> reload(final Location location, final FileSystemOpenFileContent fileSystemOpenFileContent)
        {
            PackageLogger.LOGGER.finest("Reloading " + location.toString());
            // No data is read again here. Returning the existing instance makes refresh re-store
            // and re-weigh the entry without creating new content.
            return Futures.immediateFuture(fileSystemOpenFileContent);
        }
    }
}
