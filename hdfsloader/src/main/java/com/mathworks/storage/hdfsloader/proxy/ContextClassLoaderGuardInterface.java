package com.mathworks.storage.hdfsloader.proxy;

/**
 * Sets the thread's context class loader to the Hadoop side's one until close().
 */
public interface ContextClassLoaderGuardInterface extends AutoCloseable {

    @Override
    void close();

    Object getRaw();
}
