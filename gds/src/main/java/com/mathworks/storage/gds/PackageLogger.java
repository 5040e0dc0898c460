package com.mathworks.storage.gds;

import java.util.logging.Logger;

final class PackageLogger {

    static final Logger LOGGER;
    static final Logger TIMING_LOGGER;

    static {
        LOGGER = initializeLogger();
        TIMING_LOGGER = initializeTimingLogger();
    }

    private PackageLogger() {
        // Do nothing
    }

    private static Logger initializeLogger() {
        // turn the base off so packages further down have a chance to be turned on.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);

        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }

    private static Logger initializeTimingLogger() {
        // Does not forward to parent handlers, so timing records show up only where a handler is
        // attached to this logger directly.
        Logger logger = Logger.getLogger(PackageLogger.class.getPackage().getName() + ".timing");
        logger.setUseParentHandlers(false);

        return logger;
    }
}
