/*
 * Creates daemon threads, so they never keep the JVM alive, each named after the prefix with a
 * per-factory counter.
 */
package com.mathworks.storage.gds;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaemonThreadFactory implements ThreadFactory {
    private final AtomicInteger fCounter = new AtomicInteger(0);
    private final String fPrefix;

    public DaemonThreadFactory(String prefix) {
        fPrefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement gives a unique number even under concurrent calls, e.g. prefix_0, then
        // prefix_1.
        final String threadName = fPrefix + "_" + fCounter.getAndIncrement();
        final Thread t = new Thread(runnable, threadName);
        t.setDaemon(true);
        return t;
    }
}
