/*
 * Static, thread-safe map from mount-point File to its MotwInterface, which ExampleMounter queries
 * after addMount. Keys match by File.equals, so a different spelling of the same directory misses;
 * a missing entry gives null, and registering again replaces the earlier entry.
 */
package com.mathworks.storage.motw;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class MotwInterfaceRegistry {

    private MotwInterfaceRegistry() { }

    private static final ConcurrentHashMap<File, MotwInterface> sInterfaces =
        new ConcurrentHashMap<File, MotwInterface>();

    public static MotwInterface getMotwInterface(final File mountPoint) {
        return sInterfaces.get(mountPoint);
    }

    public static void registerMotwInterface(final File mountPoint,
                                             final MotwInterface motwInterface) {
        sInterfaces.put(mountPoint, motwInterface);
    }

    public static void removeMotwInterface(final File mountPoint) {
        sInterfaces.remove(mountPoint);
    }

}
