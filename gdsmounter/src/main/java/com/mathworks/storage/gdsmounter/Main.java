package com.mathworks.storage.gdsmounter;

import com.mathworks.storage.filesystemadapter.BasicFileSystemAdapter;
import com.mathworks.storage.filesystemadapter.FileSystemAdapter;
import com.mathworks.storage.gds.GDSClientFactories;
import com.mathworks.storage.gds.GDSClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

/**
 * Entry point for the mounting of GDS files to the local file system. This
 * program mounts the files in the specified user's GDS drive at a local path.
 * 
 * @see #main(String[])
 */
public final class Main {
   private Main() {

   }

   /**
    * Entry point for the process that creates the GDS mount. If the
    * arguments cannot be parsed or a required argument is missing, this
    * method prints out usage instructions to {@link System#err} and exits
    * with a non-zero return code.
    * 
    * @param argv
    *           the command line arguments supplied to the process.
    * @throws URISyntaxException
    *            if the content of <code>argv</code> cause a <code>URI</code> to
    *            be created, and that <code>URI</code> is formed incorrectly.
    * @throws IOException
    *            if adding the mount or creating the success file fails.
    * @throws InterruptedException
    *            if waiting for the adapter thread is interrupted.
    */
   public static void main( final String[] argv )
      throws URISyntaxException, IOException, InterruptedException {

      final CommandLineArgs args = CommandLineArgs.parse( argv );
      if ( args == null ) {
         // Exits with status 1 before any adapter or thread is created.
         System.exit( 1 );
      }

      final GDSClientFactory factory = createGDSClientFactory( args );
      final GDSProviderFactory providerFactory = new GDSProviderFactory( factory );
      final FileSystemAdapter adapter = new BasicFileSystemAdapter( providerFactory );
      final Thread thread = createFSAThread( adapter );
      thread.start();

      // Registered before addMount, so a mount added below is removed on JVM exit, including exit
      // by signal.
      Runtime.getRuntime().addShutdownHook( createShutdownHook( adapter ) );

      // The app type is wrapped in parentheses and prefixed to the user. For example, app "foo"
      // with user "bob" gives authority "(foo)bob", and both empty gives an empty authority.
      String app = args.getApp();
      if (!app.isEmpty()) {
          app = "(" + app + ")";
      }

      final String userPart = app + args.getUserNameOrId();
      adapter.addMount( new URI( "gds", userPart, "/", null, null ),
                        args.getMountPoint() );

      // Created only after addMount returns, so its presence signals the mount. An existing file
      // is left alone and not scheduled for deletion.
      if ( args.hasSuccessFile() && args.getSuccessFile().createNewFile() ) {
         args.getSuccessFile().deleteOnExit();
      }
      // Keeps main alive. The adapter thread is a daemon and would not hold the JVM open by
      // itself.
      thread.join();
   }

   private static Thread createFSAThread( final FileSystemAdapter fsa ) {
      // Run the adapter on its own daemon thread.
      final Thread thread = new Thread( new Runnable() {

         @Override
         public void run() {
            fsa.start();
         }
      }, "FileSystemAdapter" );
      // As a daemon it never blocks JVM exit once shutdown starts.
      thread.setDaemon( true );
      return thread;
   }

   private static GDSClientFactory createGDSClientFactory( final CommandLineArgs args ) {
      // The session id wins when non-empty. Validation guarantees only one of the two is set.
      return args.hasSessionId() ?
             GDSClientFactories.fromSessionId( args.getSessionId(), args.getClientString(),
                                               args.getClientType() ) :
             GDSClientFactories.fromLoginToken( args.getLoginToken(), args.getClientString(),
                                                args.getClientType() );
   }

   private static Thread createShutdownHook( final FileSystemAdapter adapter ) {
      return new Thread( new Runnable() {
         @Override
         public void run() {
            // Mounts are removed before the adapter stops. Failures are only logged, because the
            // JVM is already shutting down.
            try {
               adapter.removeAllMounts();
               adapter.stop();
            }
            catch ( Exception e ) {
               PackageLogger.LOGGER.log( Level.INFO, "Exception thrown while shutting down", e );
            }
         }
      } );
   }
}
