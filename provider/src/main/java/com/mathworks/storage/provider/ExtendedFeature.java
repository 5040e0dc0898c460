package com.mathworks.storage.provider;

/**
 * Optional abilities a provider may have; see {@link Provider#hasFeature}.
 */
public enum ExtendedFeature
{
    RecursiveFolderRemoval,
    RecursiveChangeEvents,
    AllowsMovesAndDeletesWhenOpen
}
