/*
 * Holds this package's Logger, which is built once when the class loads.
 */
package com.mathworks.storage.gds.async;

import java.util.logging.Logger;

final class PackageLogger {
	
	static final Logger LOGGER = initializeLogger();
	
	private PackageLogger() { }
	
	private static Logger initializeLogger() {
		 // Keeps records from the com.mathworks.storage logger and its descendants away from the
		 // root logger's handlers.
		 Logger.getLogger("com.mathworks.storage").setUseParentHandlers(false);
		 return Logger.getLogger(PackageLogger.class.getPackage().getName());
	}

}
