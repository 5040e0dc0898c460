package com.mathworks.storage.hdfs;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;

/**
 * Holds one task runner per authority for a single scheme. Entries are keyed on the authority only
 * and are never evicted.
 */
final class FilesystemCache
{
	public final static class FilesystemTaskRunner
	{
		private FileSystem fs_;
		private final String scheme_and_auth_;
		
		public FilesystemTaskRunner(FileSystem fs, String schemeAndAuth)
		{
			fs_ = fs;
			scheme_and_auth_ = schemeAndAuth;
		}
		
		public <RetType>RetType runTask(FilesystemTask<RetType> task) throws Exception
		{
			return task.run(fs_);
		}
	}
	
	public interface FilesystemTask<RetType>
	{
		public RetType run(FileSystem fs) throws Exception;
	}
	
	private final String scheme_;
	
	private Map<String, FilesystemTaskRunner> fs_cache_;
	
	public FilesystemCache(String scheme)
	{
		scheme_ = scheme;
		fs_cache_ = new HashMap<String, FilesystemTaskRunner>();
	}
	
	public FilesystemTaskRunner getTaskRunnerForIRI(String iri) throws Exception
	{
		String auth = GetAuthFromIRI(iri);
		FilesystemTaskRunner tr = fs_cache_.get(auth);
		// A failed lookup throws before put, so nothing is cached and the next call retries.
		if(tr == null)
		{
			tr = GetFilesystemTaskRunnerForAuth(scheme_, auth);
			
			fs_cache_.put(auth, tr);
		}
		
		return tr;
	}
	
	private static FilesystemTaskRunner GetFilesystemTaskRunnerForAuth(String scheme, String auth) throws Exception
	{
		URI baseUri = null;
		if("file".equals(scheme.toLowerCase()))
		{
			// The file scheme ignores the authority and always uses the local root, but the entry
			// is still keyed by the parsed authority.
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
		catch(Exception e)
		{
			throw new Exception("Could not get file system for auth: " + auth);
		}
		
		return new FilesystemTaskRunner(fs, scheme + "://" + auth);
	}
	
	private static String GetAuthFromIRI(String iri)
	{
		String auth = "";
		
		if(iri.length() > 3)
		{
			int colonSlashSlashPos = iri.indexOf("://");
			int endOfAuth = colonSlashSlashPos != -1 ? iri.indexOf("/", colonSlashSlashPos+3) : -1;
			auth = (colonSlashSlashPos != -1 && endOfAuth != -1) ? iri.substring(colonSlashSlashPos + 3, endOfAuth) : "";
		}
		
		return auth;
	}
}
