package com.mathworks.storage.mldrivetripwireaccess;

import java.util.logging.Logger;

final class PackageLogger
{
    private PackageLogger() { }

    static final Logger LOGGER = initializeLogger();

    private static Logger initializeLogger()
    {
        // Records from this package reach the root logger's handlers only if they pass through
        // com.mathworks.storage, so this stops them there.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }
}
