package com.mathworks.storage.hdfs;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class provides access to a singleton instance of
 * org.apache.hadoop.conf.Configuration for use in HDFS operations and for
 * getting the Filesystem instance from for operating on the Filesystem.
 */
public final class ConfigurationSingleton
{
    /**
     * The name of the filesystem access username configuration option.
     */
    public static final String HADOOP_USERNAME_CONFIGURATION_NAME = "mathworks.hdfs.username";
    private final static String HADOOP_USERNAME_VARIABLE = "HADOOP_USER_NAME";
    
    /**
     * The static singleton configuration instance. It starts out null and is
     * created lazily on the first call to get().
     */
    private static Configuration fConfiguration;
    
    /**
     * Runs once at class load, so these logging settings and default resources are in place before
     * any Configuration is built.
     */
    static
    {
        //– Ensure that our loggers are used so informative HDFS messages are not completely lost right away
        System.setProperty("org.apache.commons.logging.Log",
                           "org.apache.commons.logging.impl.SimpleLog");
        // Native method messages not necessary right now
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.util",
                           "fatal");
        // Log4j counterpart of the commons-logging property above, so NativeCodeLoader stays quiet
        // whichever logging backend Hadoop ends up using.
        setLog4JLogging("org.apache.hadoop.util.NativeCodeLoader", Level.FATAL);
        // Covers the case where commons-logging already bound to Log4J, where the SimpleLog levels
        // above would be ignored.
        disableLog4JLogging("org.apache.hadoop.util.NativeCodeLoader");
        
        // Getting codec pool messages every time you do get a file system is a bit much
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.io.compress.CodecPool",
                           "error");
        disableLog4JLogging("org.apache.hadoop.io.compress.CodecPool");
        // Log4j: only report hadoop errors
        setLog4JLogging("org.apache.hadoop", Level.ERROR);
        
        
        //– Register the HDFS default resources for all Configuration instances
        try(final ContextClassLoaderGuard guard = new ContextClassLoaderGuard())
        {
            // Registered while the guard is active, so any resource lookup made during
            // registration goes through this provider's class loader.
            final String hdfsDefaultPath = "hdfs-default.xml";
            Configuration.addDefaultResource(hdfsDefaultPath);
            final String hdfsSitePath = "hdfs-site.xml";
            Configuration.addDefaultResource(hdfsSitePath);
        }
        
        // No Configuration is built during class initialization; get() creates one on first use.
        fConfiguration = null;
    }
    
    /**
     * Sets the logging level for the log4j logger with the given classname.
     * @param classname The classname of the logger to set.
     * @param level The level to set it to.
     */
    private static void setLog4JLogging(final String classname, final Level level)
    {
        // Failures are swallowed because this runs from the static initializer, where an escaping
        // exception would make the whole class unusable.
        try
        {
            final Logger logger = Logger.getLogger(classname);
            logger.setLevel(level);
        }
        catch(final Exception e)
        {
            // ignore exceptions
        }
    }
    
    /**
     * Raises the named logger to FATAL only when commons-logging hands back a Log4J logger. Any
     * failure is swallowed so that logging setup can never break class initialization.
     */
    private static void disableLog4JLogging(String classname)
    {
        try
        {
            org.apache.commons.logging.Log log = LogFactory.getLog(classname);
            if (log instanceof Log4JLogger)
            {
                Logger log4jLogger = ((Log4JLogger) log).getLogger();
                log4jLogger.setLevel(Level.FATAL);
            }
        }
        catch(Exception e){}
    }
    
    /**
     * @return The shared instance of the configuration.
     */
    public static Configuration get()
    {
        // The guard stays active while a default configuration may be constructed, so it is built
        // with this provider's class loader.
        try(final ContextClassLoaderGuard guard = new ContextClassLoaderGuard())
        {
            // Lazy creation covers both the first call and any call after set(null).
            if(fConfiguration == null)
            {
                // Make it the default if there isn't one here (only create it if we really need it).
                createDefaultConfiguration();
            }
            return fConfiguration;
        }
    }

    /**
     * This sets the default configuration used by the HDFS provider.
     *
     * @param conf
     *            The configuration to set as the default provider-wide HDFS
     *            configuration. If null, a default configuration is created
     *            on the next call to get().
     */
    public static void set(final Configuration conf)
    {
        try(final ContextClassLoaderGuard guard = new ContextClassLoaderGuard())
        {
            // A null configuration is stored without initialization; the next get() then replaces
            // it with a fresh default.
            if(conf != null)
            {
                initializeConfigurationForHDFS(conf);
            }
            fConfiguration = conf;
        }
    }

    /**
     * Gets a FileSystem instance for the given URI.
     * 
     * This will honor the 'mathworks.hdfs.username' configuration option for
     * setting the access username to the Filesystem. When it is unset, the
     * HADOOP_USER_NAME environment variable is used instead. If neither is set,
     * or the value is an empty string, then the username is left for Hadoop
     * to determine.
     *
     * @param uri The URI to get the FileSystem instance for.
     *
     * @return The FileSystem instance for the uri.
     */
    public static FileSystem getFileSystem(final URI uri) throws IOException, InterruptedException
    {
        try(final ContextClassLoaderGuard guard = new ContextClassLoaderGuard())
        {
            final String username = getAuthUsername();
            // An empty username counts as unset, so Hadoop picks the user itself.
            if (username == null || username.isEmpty())
            {
                return FileSystem.get(uri, ConfigurationSingleton.get());
            }
            else
            {
                return FileSystem.get(uri, ConfigurationSingleton.get(), username);
            }
        }
    }
    
    /**
     * @return The user name set to override the default user name for all
     *         Hadoop filesystem activity.
     */
    private static String getUsernameOverride()
    {
        // Calling get() here means a default configuration is created if none exists yet.
        final Configuration conf = get(); 
        return conf.get(HADOOP_USERNAME_CONFIGURATION_NAME);
    }
    
    private static String getAuthUsername()
    {
        // A configured name wins over the environment. A configured empty string does not fall
        // back, and getFileSystem then treats it as no user.
        String username = getUsernameOverride();
        
        // Fall back to the environment if no user name is configured.
        if(username == null)
        {
            username = System.getenv(HADOOP_USERNAME_VARIABLE);
        }
        
        return username;
    }
    
    /**
     * Create an org.apache.hadoop.conf.Configuration instance and initialize it
     * for use in HDFS URI resolution.
     */
    private static void createDefaultConfiguration()
    {
        // Goes through set() below, so the default gets the same class loader setup as a
        // caller-supplied configuration.
        final Configuration conf = new Configuration();
        // Uses the native Unix group lookup when it is available and falls back to a non-native
        // one otherwise.
        conf.set("hadoop.security.group.mapping", "org.apache.hadoop.security.JniBasedUnixGroupsMappingWithFallback");
        set(conf);
    }
    
    /**
     * Sets the class loader of the given configuration to the one of this provider, and the
     * baseline file system implementations. Mutates the given configuration in place.
     * 
     * @param conf The configuration to initialize.
     */
    private static void initializeConfigurationForHDFS(final Configuration conf)
    {
        // here, we have to set the right classLoader so that CompressionCodecFactory.getCodecClasses will
        // be able to find the class in the ${classpath}/lib/<compression jar>.jar that it might be passing
        conf.setClassLoader(ConfigurationSingleton.class.getClassLoader());
        
        // Make sure some baseline confs are in there.
        conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
    }
}
