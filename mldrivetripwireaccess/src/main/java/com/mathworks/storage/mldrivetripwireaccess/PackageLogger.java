package com.mathworks.storage.mldrivetripwireaccess;

import java.util.logging.Logger;

final class PackageLogger
{
    private PackageLogger() { }

    static final Logger LOGGER = initializeLogger();

    private static Logger initializeLogger()
    {
        // Created first: it then holds com.mathworks.storage, once that exists, as its parent, so
        // garbage collection cannot drop that logger and the setting made on it below.
        final Logger logger = Logger.getLogger(PackageLogger.class.getPackage().getName());
        // Records from this package reach the root logger's handlers only if they pass through
        // com.mathworks.storage, so this stops them there.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);
        return logger;
    }
}
