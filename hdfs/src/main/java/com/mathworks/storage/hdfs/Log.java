package com.mathworks.storage.hdfs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helper that records failed provider calls through java.util.logging. It cannot be
 * instantiated.
 */
public final class Log {

    public final static Logger LOGGER = initializeLogger();

    /**
     * Log a method call and a Throwable thrown by the method.
     *
     * @param clz The class from which the exception was thrown.
     * @param methodName The method in which the exception was thrown.
     * @param throwable The Throwable to print in the log with stack-trace.
     * @param inputs A variable number of inputs to the method that threw the exception.
     */
    public static void logException(Class clz, String methodName, Throwable throwable, Object... inputs) {
        // Logger.throwing records at FINER, so the message is built only when that level would be
        // kept.
        if (!LOGGER.isLoggable(Level.FINER)) {
            return;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        // Construct method signature.
        // methodName(input1, input2, ...)
        stringBuilder.append(methodName).append("( ");
        // Add string representation of inputs to method call.
        boolean isFirstInput = true;
        // For example, moveFile with inputs a, b and false produces "moveFile( a, b, false )".
        for (final Object input : inputs) {
            if(!isFirstInput) {
                stringBuilder.append(", ");
            }
            isFirstInput = false;
            stringBuilder.append(String.valueOf(input));
        }
        stringBuilder.append(" )");
        LOGGER.throwing(clz.getName(), stringBuilder.toString(), throwable);
    }

    private static Logger initializeLogger() {
        // The logger is named after this package, so its level can be set by that name.
        final Logger logger = Logger.getLogger(Log.class.getPackage().getName());
        // Logging starts disabled, so logException does nothing until the level is lowered to
        // FINER or below.
        logger.setLevel(Level.OFF);
        return logger;
    }

    private Log() {
        // Empty Log constructor.
    }
}
