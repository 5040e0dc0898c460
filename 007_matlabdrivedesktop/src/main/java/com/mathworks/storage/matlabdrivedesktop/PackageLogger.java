package com.mathworks.storage.matlabdrivedesktop;

import java.util.logging.Logger;

final class PackageLogger {

    final static Logger LOGGER;

    private PackageLogger() {
    }

    static {
        LOGGER = initializeLogger();
    }

    private static Logger initializeLogger()
    {
        Logger parentLogger = Logger.getLogger("com.mathworks.storage");
        // Records from this package still reach handlers on the com.mathworks.storage logger but
        // go no higher.
        parentLogger.setUseParentHandlers(false);
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }

}
