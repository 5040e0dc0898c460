/*
 * Measures time since construction or the last reset and logs it in whole milliseconds at one
 * level, FINEST by default, under the caller's class and method.
 */
package com.mathworks.storage.gds;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.logging.Level.FINEST;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingStopwatch {
    private final Logger fLogger;
    private final Level fLevel;
    private long fStartTime;

    public LoggingStopwatch(final Logger logger) {
        this(logger, FINEST);
    }

    public LoggingStopwatch(final Logger logger, final Level level) {
        fLogger = logger;
        fLevel = level;
        fStartTime = System.nanoTime();
    }

    public void logElapsedTime(final String message) {
        // Skips the stack walk when the level is not logged.
        if (fLogger.isLoggable(fLevel)) {
            // Index 2 passes over getStackTrace and this method to reach the caller.
            final StackTraceElement element = Thread.currentThread().getStackTrace()[2];
            fLogger.logp(fLevel,
                element.getClassName(),
                element.getMethodName(),
                message + " : " + elapsedTimeIn(MILLISECONDS) + "ms");
        }
    }

    public void reset() {
        fStartTime = System.nanoTime();
    }

    private long elapsedTimeIn(final TimeUnit timeUnit) {
        // convert truncates: 1,999,999 ns is reported as 1 ms.
        return timeUnit.convert(System.nanoTime() - fStartTime, NANOSECONDS);
    }
}
