package com.mathworks.storage.hdfs;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds one process-wide Hadoop Configuration. It is built lazily on the first get(), unless set()
 * has already supplied one.
 */
public final class ConfigurationSingleton {

    public static final String HADOOP_USERNAME_CONFIGURATION_NAME = "mathworks.hdfs.username";

    private static Configuration fConfiguration;

    static {

        // Ensure commons logging is setup with console output.
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.util",
                "fatal");
        // The system properties above only reach commons logging, so the same area is also
        // silenced through log4j.
        setLog4JLogging("org.apache.hadoop.util.NativeCodeLoader", Level.FATAL);

        // Restrict commons logging to avoid pointless output
        // generated from CodecPool
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.io.compress.CodecPool",
                "error");
        // This ERROR level covers all of org.apache.hadoop. NativeCodeLoader keeps the FATAL level
        // set on its own logger above.
        setLog4JLogging("org.apache.hadoop", Level.ERROR);

        // Guard the thread context classloader while registering resources.
        final ContextClassLoaderGuard guard = new ContextClassLoaderGuard();

        try {

            // Register the hdfs-default and hdfs-site resources for use by all configurations.
            Configuration.addDefaultResource("hdfs-default.xml");
            // These are registered in the static block so they are in place before get() or set()
            // can build a configuration.
            Configuration.addDefaultResource("hdfs-site.xml");
        }
        finally {
            if (guard != null) {
                guard.close();
            }
        }

        // Null means no configuration exists yet, and get() builds the default on its first call.
        fConfiguration = null;

    }

    /**
     * Exceptions are swallowed so that failing to lower a log level cannot stop class
     * initialization.
     */
    private static void setLog4JLogging(final String classname, final Level level) {
        try {
            Logger l = Logger.getLogger(classname);
            l.setLevel(level);
        }
        catch (Exception cnfe) {
            // No need to output this, we're actively trying to silence output, after all.
        }
    }

    /**
     * After set(null), the next call builds a fresh default configuration.
     */
    public static Configuration get() {
        // Guard the thread context classloader while the configuration is created.
        final ContextClassLoaderGuard guard = new ContextClassLoaderGuard();

        try {
            if (fConfiguration == null) {
                createDefaultConfiguration();
            }

            return fConfiguration;
        }
        finally {
            if (guard != null) {
                guard.close();
            }
        }
    }

    public static void set(Configuration conf) {
        // Guard the thread context classloader while the configuration is initialized.
        final ContextClassLoaderGuard guard = new ContextClassLoaderGuard();

        try {

            if (conf != null) {
                initializeConfigurationForHDFS(conf);
            }

            // A null argument clears the shared configuration, so the next get() recreates the
            // default.
            fConfiguration = conf;
        }
        finally {
            if (guard != null) {
                guard.close();
            }
        }
    }

    /**
     * With a non-empty username override the file system is opened as that user. A null or empty
     * value opens it as the current user.
     */
    public static FileSystem getFileSystem(URI defaultUri) throws IOException, InterruptedException {
        final ContextClassLoaderGuard guard = new ContextClassLoaderGuard();

        try {
            final String username = getUsernameOverride();

            if (username == null || username.isEmpty()) {
                return FileSystem.get(defaultUri, ConfigurationSingleton.get());
            }

            return FileSystem.get(defaultUri, ConfigurationSingleton.get(), username);
        }
        finally {
            if (guard != null) {
                guard.close();
            }
        }
    }

    private static String getUsernameOverride() {
        // Reading the override creates the default configuration if none is set yet.
        final Configuration conf = get();
        final String usernameOverride = conf.get(HADOOP_USERNAME_CONFIGURATION_NAME);

        return usernameOverride;
    }

    private static void createDefaultConfiguration() {
        final Configuration conf = new Configuration();

        conf.set("hadoop.security.group.mapping", "org.apache.hadoop.security.JniBasedUnixGroupsMappingWithFallback");

        set(conf);
    }

    private static void initializeConfigurationForHDFS(Configuration conf) {
        // Classes and resources named in the configuration are then loaded through this library's
        // class loader.
        conf.setClassLoader(ConfigurationSingleton.class.getClassLoader());
    }
}
