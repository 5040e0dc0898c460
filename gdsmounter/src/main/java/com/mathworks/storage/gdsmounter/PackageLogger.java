/*
 * Gives this package one shared logger; its records are not passed above the com.mathworks.storage
 * logger to root handlers.
 */
package com.mathworks.storage.gdsmounter;

import java.util.logging.Logger;

final class PackageLogger {

   static final Logger LOGGER = initializeLogger();

   private PackageLogger() {

   }

   private static Logger initializeLogger() {
      Logger.getLogger( "com.mathworks.storage" ).setUseParentHandlers( false );
      return Logger.getLogger( PackageLogger.class.getPackage().getName() );
   }
}
