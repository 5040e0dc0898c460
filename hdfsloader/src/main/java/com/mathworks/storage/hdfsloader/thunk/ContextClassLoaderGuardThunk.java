/*
 * Wraps a ContextClassLoaderGuard behind ContextClassLoaderGuardInterface: the guard is created
 * when the thunk is, and close passes straight through to it.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfs.ContextClassLoaderGuard;
import com.mathworks.storage.hdfsloader.proxy.ContextClassLoaderGuardInterface;

class ContextClassLoaderGuardThunk implements ContextClassLoaderGuardInterface {

    private final ContextClassLoaderGuard fRaw;

    ContextClassLoaderGuardThunk() {
        fRaw = new ContextClassLoaderGuard();
    }

    @Override
    public void close() {
        fRaw.close();

    }

    @Override
    public Object getRaw() {
        return fRaw;
    }

}
