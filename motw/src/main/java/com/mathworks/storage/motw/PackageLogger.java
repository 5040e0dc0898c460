package com.mathworks.storage.motw;

import java.util.logging.Logger;

final class PackageLogger {
    private PackageLogger() {
    }

    static final Logger LOGGER = initializeLogger();

    /**
     * Stops records under com.mathworks.storage, including this package's, from reaching the root
     * logger's handlers.
     */
    private static Logger initializeLogger() {
        // Stop records logged under com.mathworks.storage from reaching the parent handlers.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }
}
