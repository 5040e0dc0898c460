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
        // Created first: it then holds com.mathworks.storage, once that exists, as its parent, so
        // garbage collection cannot drop that logger and the setting made on it below.
        final Logger logger = Logger.getLogger(PackageLogger.class.getPackage().getName());
        Logger parentLogger = Logger.getLogger("com.mathworks.storage");
        // Records from this package still reach handlers on the com.mathworks.storage logger but
        // go no higher.
        parentLogger.setUseParentHandlers(false);
        return logger;
    }

}
