/*
 * Turns the process's command line into one settings object: parse walks argv as flag/value pairs
 * and stores each value through its setter. It then runs validate, which checks that exactly one
 * of a login token and a session id is given and that a mount point is set. Any rejection prints a
 * reason and the usage text to standard error and yields null instead of an object. Empty strings
 * and a null File stand for an option that was not given, and the has methods test for that.
 */
package com.mathworks.storage.gdsmounter;

import java.io.File;

final class CommandLineArgs {
   /**
    * An empty string means not given, so -loginToken "" counts as absent and fails validation
    * unless a session id is set.
    */
   private String fLoginToken = "";
   private String fSessionId = "";
   private File fMountPoint = null;
   private String fUserNameOrId = "";

   private File fSuccessFile = null;
   /**
    * Kept when -clientString is not given, unlike the other strings, which default to empty.
    */
   private String fClientString = "Virtual File System";
   private String fClientType = "";
   private String fApp = "";

   String getLoginToken() {
      return fLoginToken;
   }

   void setLoginToken( final String token ) {
      fLoginToken = token;
   }

   String getSessionId() {
      return fSessionId;
   }

   boolean hasSessionId() {
      return ! fSessionId.isEmpty();
   }

   void setSessionId( final String sessionId ) {
      fSessionId = sessionId;
   }
   
   File getMountPoint() {
      return fMountPoint;
   }

   void setMountPoint( final File mountPoint ) {
      fMountPoint = mountPoint;
   }

   String getUserNameOrId() {
      return fUserNameOrId;
   }

   void setUserNameOrId( final String userNameOrId ) {
      fUserNameOrId = userNameOrId;
   }

   String getClientString() {
      return fClientString;
   }

   void setClientString( final String clientString ) {
      fClientString = clientString;
   }

   String getClientType() {
      return fClientType;
   }

   void setClientType( final String clientType ) {
      fClientType = clientType;
   }

   File getSuccessFile() {
      return fSuccessFile;
   }

   void setSuccessFile( final File successFile ) {
      fSuccessFile = successFile;
   }

   boolean hasSuccessFile() {
      return fSuccessFile != null;
   }

   void setApp( final String app ) {
      fApp = app;
   }

   String getApp() {
      return fApp;
   }

   /**
    * Reads argv as flag/value pairs. It returns null after printing usage on -help, on an unknown
    * flag, on a flag given last without its value, or when validation fails.
    */
   static CommandLineArgs parse( final String[] argv ) {
      final CommandLineArgs args = new CommandLineArgs();
      // Steps by two, reading the flag at i and its value at i+1. The value is taken verbatim, so
      // -user -help sets the user to "-help" rather than showing help, and a repeated flag
      // overwrites the earlier value.
      for ( int i = 0; i < argv.length; i += 2 ) {
         // Every flag but -help takes a value, so one given last without it ends in usage.
         if ( i + 1 == argv.length && ! argv[ i ].equals( "-help" ) ) {
            System.err.println( "Error: Missing value for argument: " + argv[ i ] );
            printUsage();
            return null;
         }
         switch ( argv[ i ] ) {
         case "-loginToken":
            args.setLoginToken( argv[ i+1 ] );
            break;
         case "-sessionId":
            args.setSessionId( argv[ i+1 ] );
            break;
         case "-mountPoint":
            // Only wraps the path; whether it exists or is a directory is not checked here.
            args.setMountPoint( new File( argv[ i+1 ] ) );
            break;
         case "-user":
            args.setUserNameOrId( argv[ i+1 ] );
            break;
         case "-clientString":
            args.setClientString( argv[ i+1 ] );
            break;
         case "-clientType":
            args.setClientType( argv[ i+1 ] );
            break;
         case "-successFile":
            args.setSuccessFile( new File( argv[ i+1 ] ) );
            break;
         // Returns at once, even after other flags were read, so no validation runs.
         case "-help":
            printUsage();
            return null;
         case "-app":
        	args.setApp( argv[ i+1 ] );
        	break;
         default:
            System.err.println( "Error: Unknown argument: " + argv[ i ] );
            printUsage();
            return null;
         }
      }

      // An empty argv skips the loop and fails here on the missing token or session id.
      if ( args.validate() ) {
         return args;
      }
      else {
         return null;
      }
   }

   private boolean validate() {
      // Exactly one credential is accepted: both empty and both set are rejected.
      if ( fLoginToken.isEmpty() && fSessionId.isEmpty() ) {
         System.err.println( "Error: -loginToken or -sessionId MUST be supplied." );
         printUsage();
         return false;
      }
      
      if ( ! fLoginToken.isEmpty() && ! fSessionId.isEmpty() ) {
          System.err.println( "Error: Both -loginToken or -sessionId have been supplied." );
          printUsage();
          return false;
       }

      // Checked last, so when the credentials are also wrong only the credential error is
      // reported.
      if ( fMountPoint == null ) {
         System.err.println( "Error: -mountPoint is required." );
         printUsage();
         return false;
      }
      return true;
   }

   /**
    * Every error path calls this right after its own message, so a failure always ends with the
    * full usage text.
    */
   private static void printUsage() {
      System.err.println( "Usage:" );
      System.err.println( "com.mathworks.storage.gdsmounter.Main [-help] [-user username] [-clientString GDS client string] [-clientType GDS client type] [-successFile file path] -mountPoint mount point {-loginToken login token | -sessionId session id} [-app application type]");
      System.err.println( "\n" );
      System.err.println( "\t-clientString string    - (optional) the client string to use when talking to GDS." );
      System.err.println( "\t-clientType string      - (optional) the client type to use when talking to GDS." );
      System.err.println( "\t-help                   - show this help." );
      System.err.println( "\t-loginToken token       - the login token to use when logging in to GDS. (One of -loginToken or -sessionId MUST be supplied)." );
      System.err.println( "\t-sessionId id           - the GDS session Id to use. (One of -loginToken or -sessionId MUST be supplied)." );
      System.err.println( "\t-mountPoint mount point - (required) the path to mount the user's GDS files." );
      System.err.println( "\t-successFile file path  - (optional) the path of the file to create to signal success." );
      System.err.println( "\t-user user              - (optional) the user name (or id) of the MathWorks Account whose bucket should be mounted. If not specified defaults to the logged in user." );
      System.err.println( "\t-app app                - (optional) the app (application) type of the GDS bucket to mount. If not specified defaults to matlab_drive." );
   }
}
