package com.mathworks.storage.filesystemadapter;

import java.util.logging.Logger;

final class PackageLogger
{
    final static Logger LOGGER = initializeLogger();

    private PackageLogger()
    {
    }

    private static Logger initializeLogger() {
        // Stop the storage parent package logger from forwarding to its parent handlers.
        Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);

        // This logger is a child of "com.mathworks.storage". Its records therefore stop there and
        // never reach root handlers.
        return Logger.getLogger(PackageLogger.class.getPackage().getName());
    }
}
