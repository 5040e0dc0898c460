package com.mathworks.storage.hdfs;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.FileSystem;

/**
 * Holds one task runner per authority for a single scheme, so repeated IRIs on the same host reuse
 * one FileSystem. Entries are keyed on the authority only and are never evicted.
 */
final class FilesystemCache
{
    public final static class FilesystemTaskRunner
    {
        private FileSystem fs_;
        private final String scheme_and_auth_;
        
        public FilesystemTaskRunner(final FileSystem fs, final String scheme_and_auth)
        {
            this.fs_ = fs;
            this.scheme_and_auth_ = scheme_and_auth;
        }
        
        public <RetType> RetType runTask(final FilesystemTask<RetType> task) throws Exception
        {
            return task.run(fs_);
        }
    }
    
    public interface FilesystemTask<RetType>
    {
        public RetType run(final FileSystem fs) throws Exception;
    }
    
    private final String scheme_;
    
    private Map<String,FilesystemTaskRunner> fs_cache_;
    
    public FilesystemCache(final String scheme)
    {
        this.scheme_ = scheme;
        this.fs_cache_ = new ConcurrentHashMap<String,FilesystemTaskRunner>();
    }
    
    public FilesystemTaskRunner getTaskRunnerForIRI(final String iri) throws Exception
    {
        final String auth = GetAuthFromIRI(iri);
        // Any IRI whose authority cannot be parsed maps to the "" key and shares one entry.
        FilesystemTaskRunner tr = fs_cache_.get(auth);
        // A failed lookup throws before put, so nothing is cached and the next call retries.
        if (tr == null)
        {
            tr = GetFilesystemTaskRunnerForAuth(this.scheme_, auth);
            fs_cache_.put(auth, tr);
        }
        return tr;
    }
    
    private static FilesystemTaskRunner GetFilesystemTaskRunnerForAuth(final String scheme, final String auth) throws Exception
    {
        URI baseUri = null;
        // For the file scheme the authority is ignored and the root is always used, but the entry
        // is still keyed by the parsed authority.
        if (scheme.toLowerCase().equals("file"))
        {
            baseUri = URI.create("file:///");
        }
        else 
        {
            baseUri = URI.create(scheme + "://" + auth);
        }
        
        FileSystem fs = null;
        try
        {
            fs = ConfigurationSingleton.getFileSystem(baseUri);
        }
        catch (Exception e)
        {
            // The cause is dropped; only the authority appears in the message.
            throw new Exception("Could not get file system for auth: " + auth);
        }
        
        return new FilesystemTaskRunner(fs, scheme + "://" + auth);
    }
    
    private static String GetAuthFromIRI(final String iri)
    {
        String auth = "";
        if (iri.length() > 3)
        {
            final int colonSlashSlashPos = iri.indexOf("://");
            final int endOfAuth = colonSlashSlashPos != -1
                    ? iri.indexOf("/", colonSlashSlashPos + 3) : -1;
                    
            auth = (colonSlashSlashPos != -1 && endOfAuth != -1) ? iri.substring(colonSlashSlashPos + 3, endOfAuth) : "";
        }
        return auth;
    }
}
