package com.mathworks.storage.hdfs;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * Class for managing configurations and the filesystem functor.
 */
public final class ConfigurationSingleton
{
	/**
	 * Configuration key holding the user name that HDFS access runs as. When it is unset, the
	 * HADOOP_USER_NAME environment variable is used instead.
	 */
	public static final String HADOOP_USERNAME_CONFIGURATION_NAME = "mathworks.hdfs.username";
	private final static String HADOOP_USERNAME_VARIABLE = "HADOOP_USER_NAME";
	
	/**
	 * Stays null until get() or set() supplies one. After set(null), the next get() builds a fresh
	 * default.
	 */
	private static Configuration fConfiguration;
	
    /*
     * Setting this system property to the SimpleLog class forces the
     * commons-logging provider to use System.err instead of Log4J.
     * The logging level is then set for the noisy Hadoop classes.
     */
    static
    {
    	// These properties only take effect if set before commons-logging picks its implementation
    	// and builds its loggers, so they run once at class load.
    	System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.util", "fatal");
    	// Covers the case where commons-logging already bound to Log4J, where the SimpleLog levels
    	// above would be ignored.
    	disableLog4JLogging("org.apache.hadoop.util.NativeCodeLoader");
    	
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.hadoop.io.compress.CodecPool", "error");
    	disableLog4JLogging("org.apache.hadoop.io.compress.CodecPool");

    	fConfiguration = null;
    }
    
	/**
	 * Raises the named logger to FATAL only when commons-logging hands back a Log4J logger. Any
	 * failure is swallowed so that logging setup can never break class initialization.
	 */
	private static void disableLog4JLogging(String classname)
	{
    	try
    	{
	        Log log = LogFactory.getLog(classname);
	        if (log instanceof Log4JLogger)
	        {
	            Logger log4jLogger = ((Log4JLogger) log).getLogger();
	            log4jLogger.setLevel(Level.FATAL);
	        }
    	}
    	catch(Exception e){}
	}
	
    /*
     * Get the shared configuration object that the module uses for FS access.
     */
    public static Configuration get()
    {
        if(fConfiguration == null)
        {
        	createDefaultConfiguration();
        }
        
        return fConfiguration;
    }
    
    /*
     * Set the configuration for the FS access.  If this is not set, a default one is created.
     */
    public static void set(Configuration conf)
    {  
    	if(conf != null)
    	{
    		initializeConfigurationForHDFS(conf);
    	}
    	
        fConfiguration = conf;
    }
    
    public static FileSystem getFileSystem(URI uri) throws IOException, InterruptedException
    {
    	String username = getAuthUsername();
		// A non-empty name makes Hadoop act as that user; null or empty falls back to the current
		// user.
		if(username != null && username.isEmpty() == false)
		{
			return FileSystem.get(uri, get(), username);
		}
		else
		{
			return FileSystem.get(uri, get());
		}
    }
    
    private static String getAuthUsername()
    {
    	// A configured name wins over the environment. A configured empty string does not fall
    	// back, and getFileSystem then treats it as no user.
    	Configuration conf = get();
        String username = conf.get(HADOOP_USERNAME_CONFIGURATION_NAME);
        
        // Fall back to the environment if no user name is configured.
        if(username == null)
        {
        	username = System.getenv(HADOOP_USERNAME_VARIABLE);
        }
        
        return username;
    }
    
    private static void createDefaultConfiguration()
    {
        // Goes through set() so the default gets the same HDFS setup as a supplied configuration.
        Configuration conf = new Configuration();  
      
        /*
         * Force the group lookup to use the fallback mapping.
         */
        conf.set("hadoop.security.group.mapping", "org.apache.hadoop.security.JniBasedUnixGroupsMappingWithFallback");
        
        set(conf);
    }
    
    /**
     * Mutates the given configuration in place.
     */
    private static void initializeConfigurationForHDFS(Configuration conf)
    {
    	// Explicitly use our classloader here. 
        conf.setClassLoader(Configuration.class.getClassLoader());
        
        // Make sure some baseline confs are in there.
        conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
    }
}
