package com.mathworks.storage.provider;

import java.util.logging.Logger;

final class PackageLogger
{
    static final Logger LOGGER = initializeLogger();

    private PackageLogger()
    {
    }

    private static Logger initializeLogger()
    {
        // By turning off use of parent handlers, we are implicitly preventing messages from getting to the root
        // logger handlers, such as the default console handler added by java.util.logging.LogManager.
        final Logger storageLogger = Logger.getLogger("com.mathworks.storage");
        storageLogger.setUseParentHandlers(false);
        // This package's logger is a child of com.mathworks.storage. Its records reach that
        // logger's handlers but go no further up.
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }
}
