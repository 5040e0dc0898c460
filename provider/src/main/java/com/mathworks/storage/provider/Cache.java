package com.mathworks.storage.provider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache interface.
 *
 * @param <T> type of entry.
 */
public interface Cache<T>
{
    /**
     * Get the cached value pointed to by the given URI, or null if none is available.
     *
     * @param uri URI pointing to the cached value.
     * @return the cached value, or null.
     */
    @Nullable
    T get(@NotNull StorageURI uri) throws CacheException;

    /**
     * Save the given value at the given URI.
     *
     * @param uri URI pointing to the cached value.
     * @param value value to cache.
     */
    void put(@NotNull StorageURI uri, @NotNull T value) throws CacheException;

    /**
     * Evict any cached value at the given URI. No action is taken if there is no value at the given location.
     *
     * @param uri location of value in cache to evict.
     */
    void remove(@NotNull StorageURI uri);

    /**
     * Remove the cached value specified by the given URI so long as the given predicate returns true for that
     * cache value. Otherwise, do not remove anything.
     *
     * @param uri      location of value in cache to evict.
     * @param predicate predicate that determines whether the cache value should be evicted.
     */
    void removeIf(@NotNull StorageURI uri, Predicate<T> predicate);

    /**
     * Remove all values from this cache. After calling this method, any previous call to {@link #get(StorageURI)}
     * should return null.
     */
    void clear();

    /**
     * Simple boolean predicate.
     *
     * @param <T> type to pass to this predicate.
     */
    interface Predicate<T>
    {
        /**
         * ConcurrentHashMapCacheImpl calls this only with non-null values. It may call it several
         * times in one removeIf if another thread replaces the entry meanwhile.
         */
        boolean test(T e);
    }
}
