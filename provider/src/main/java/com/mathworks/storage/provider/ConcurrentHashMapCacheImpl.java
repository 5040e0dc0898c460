/*
 * Keeps cached values in memory in one concurrent map keyed by storage URI, logging hits, stores
 * and evictions at fine level. Reads, writes and plain removals go straight to the map. removeIf
 * adds a compare-and-remove loop, so a value is evicted only if the predicate held for that exact
 * value.
 */
package com.mathworks.storage.provider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache backed by a java.util.concurrent.ConcurrentHashMap, which gives consistent behavior in a multithreaded
 * environment without the need for locking.
 *
 * @param <V> type of cache value.
 */
public final class ConcurrentHashMapCacheImpl<V> implements Cache<V>
{
    private final ConcurrentMap<StorageURI, V> fCachedValues = new ConcurrentHashMap<>();

    @Nullable
    @Override
    public V get(@NotNull StorageURI uri)
    {
        V v = fCachedValues.get(uri);
        // Only a hit is logged; a miss returns null silently.
        if (null != v)
        {
            PackageLogger.LOGGER.fine("Using cached " + v.getClass().getName() + " for " + uri);
        }
        return v;
    }

    @Override
    public void put(@NotNull StorageURI uri, @NotNull V value)
    {
        PackageLogger.LOGGER.fine("Caching " + value.getClass().getName() + " for " + uri);
        fCachedValues.put(uri, value);
    }

    @Override
    public void removeIf(@NotNull StorageURI uri, Predicate<V> shouldRemove)
    {
        boolean keepTrying = true;
        while (keepTrying)
        {
            // Re-reads the current value on every pass, so each retry tests whatever another
            // thread has stored since.
            V oldCachedValue = get(uri);
            boolean removedByPredicate = (null != oldCachedValue) && shouldRemove.test(oldCachedValue);
            if (removedByPredicate)
            {
                // remove(uri, old) succeeds only if the key still maps to the value just tested.
                // If another thread replaced it, the loop repeats on the new value. If the key was
                // removed, the next get returns null and the loop ends.
                if (fCachedValues.remove(uri, oldCachedValue))
                {
                    PackageLogger.LOGGER.fine("Removed " + uri + " from cache because predicate was true");
                    keepTrying = false;
                }
            }
            else
            {
                keepTrying = false;
            }
        }
    }

    @Override
    public void remove(@NotNull StorageURI uri)
    {
        PackageLogger.LOGGER.fine("Clearing cached value for " + uri);
        fCachedValues.remove(uri);
    }

    @Override
    public void clear()
    {
        PackageLogger.LOGGER.fine("Clearing all values from cache.");
        fCachedValues.clear();
    }
}
