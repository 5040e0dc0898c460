package com.mathworks.storage.hdfs;

/**
 * Ensures the Hadoop code can access necessary classes for reading out
 * configuration and compressed files etc. To use: use inside a
 * try-with-resources scope when doing work with Hadoop code.
 */
public final class ContextClassLoaderGuard implements AutoCloseable
{
    /**
     * Caches the old ContextClassLoader so that it can be restored instead of
     * setting it back to the system ClassLoader.
     */
    private final ClassLoader fOldThreadContextClassLoader;
    
    /**
     * Sets the ContextClassLoader on the current Thread to something accessible
     * such that it can get access to all the properties in Hadoop.
     */
    public ContextClassLoaderGuard()
    {
        // Saved before replacing, so close() restores the caller's loader; nested guards unwind
        // correctly in reverse order.
        fOldThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
        final ClassLoader classLoaderForHDFSProvider = ContextClassLoaderGuard.class.getClassLoader();
        // Hadoop resolves classes and resources through the thread context loader, so this
        // provider's loader is made current.
        Thread.currentThread().setContextClassLoader(classLoaderForHDFSProvider);
    }
    
    @Override
    public void close()
    {
        // restore the ContextClassLoader to its old state
        Thread.currentThread().setContextClassLoader(fOldThreadContextClassLoader);
    }
}
