package com.mathworks.storage.provider.motwsupport;

import java.util.logging.Logger;

final class PackageLogger {

    private PackageLogger() {} // prevent instantiation

    /**
     * Set once at class load, so parent handlers are disabled before any record is logged.
     */
    static final Logger LOGGER = PackageLogger.initializeLogger();

    private static Logger initializeLogger() {
        // Keep storage log records from reaching the parent handlers.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);

        // This package sits under "com.mathworks.storage", so its records do not reach the parent
        // handlers.
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }
}
