package com.mathworks.storage.provider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache implementation used to disable all caching.
 *
 * @param <T> type of cache entry.
 */
public final class NullCache<T> implements Cache<T>
{
    /**
     * Always returns null, so every lookup misses and the other methods have nothing to act on.
     */
    @Nullable
    @Override
    public T get(@NotNull StorageURI uri)
    {
        return null;
    }

    @Override
    public void put(@NotNull StorageURI uri, @NotNull T entry)
    {
    }

    @Override
    public void remove(@NotNull StorageURI uri)
    {
    }

    @Override
    public void removeIf(@NotNull StorageURI uri, Predicate<T> shouldRemove)
    {
    }

    @Override
    public void clear()
    {
    }
}
