package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

import java.net.URI;
import java.util.Date;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;

/**
 * Base for providers that run every operation through a Hadoop FileSystem. Subclasses supply only
 * the channel types. Every failure in the public operations is reported as a ProviderException
 * with ResourceNotFound for the URI given.
 */
public abstract class HadoopProviderImpl implements Provider
{
    /**
     * Each operation looks up a task runner here from the URI string and does all its FileSystem
     * calls inside that runner's task.
     */
    private FilesystemCache fs_cache_;

    /**
     * The scheme goes straight to the cache. Anything the cache throws while being built
     * propagates from this constructor.
     */
    public HadoopProviderImpl(String scheme) throws Exception
    {
        this.fs_cache_ = new FilesystemCache(scheme);
    }

    /**
     * Return an instance that implements interface ProviderChannel with read-only access
     *
     * @param fis - hdfs input stream
     * @param stat - hdfs file status
     * @param uri - resource uri
     *
     * @return An interface ProviderChannel that provides read-only access
     */
    public abstract ProviderChannel getReadOnlyChannel(FSDataInputStream fis, FileStatus stat, StorageURI uri) throws Exception;

    /**
     * Return an instance that implements interface ProviderChannel with write access
     *
     * @param ous - hdfs output stream
     * @param stat - hdfs file status
     * @param uri - resource uri
     *
     * @return An interface ProviderChannel that provides write access
     */
    public abstract ProviderChannel getWritableChannel(FSDataOutputStream ous, FileStatus stat, StorageURI uri) throws Exception;

    /**
     * True only for an existing regular file; a folder at the same path gives false. A failure to
     * reach the filesystem does not give false: it throws ResourceNotFound.
     */
    @Override
    public boolean fileExists(final StorageURI uri) throws ProviderException
    {
        try
        {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<Boolean>()
            {
                public Boolean run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    return (fs.exists(filepath) && fs.isFile(filepath));
                }
            });
        }
        catch (Exception e)
        {
            // Every exception, whatever its cause, is collapsed into ResourceNotFound here and in
            // the methods below, so callers cannot tell a missing path from any other failure.
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    /**
     * True only for an existing folder; a regular file at the same path gives false.
     */
    @Override
    public boolean folderExists(final StorageURI archiveIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = archiveIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<Boolean>()
            {
                public Boolean run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    return (fs.exists(filepath) && fs.isDirectory(filepath));
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, archiveIRI);
        }
    }

    @Override
    public void createFile(final StorageURI fileIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = fileIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            tr.runTask(new FilesystemCache.FilesystemTask<Object>()
            {
                public Object run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    // createNewFile returns a boolean that is not checked, so an existing file
                    // leaves this call quiet.
                    fs.createNewFile(filepath);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
        }
    }

    @Override
    public void createFolder(final StorageURI folderIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = folderIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            tr.runTask(new FilesystemCache.FilesystemTask<Object>()
            {
                public Object run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    // mkdirs also creates any missing parent folders.
                    fs.mkdirs(filepath);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, folderIRI);
        }
    }

    @Override
    public void removeFile(final StorageURI fileIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = fileIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            tr.runTask(new FilesystemCache.FilesystemTask<Object>()
            {
                public Object run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    fs.delete(filepath);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
        }
    }

    @Override
    public void removeFolder(final StorageURI folderIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = folderIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            tr.runTask(new FilesystemCache.FilesystemTask<Object>()
            {
                public Object run(FileSystem fs) throws Exception
                {
                    Path folderpath = new Path(new URI(stringIRI));
                    // Recursive delete, so a non-empty folder is removed along with everything
                    // inside it.
                    fs.delete(folderpath, true);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, folderIRI);
        }
    }

    @Override
    public void moveFile(final StorageURI sourceIRI, final StorageURI destinationIRI, boolean replaceExisting) throws ProviderException
    {
        try
        {
            // The runner is chosen by the source URI only. The destination is resolved against
            // that same FileSystem, so it must live on the same filesystem as the source.
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(sourceIRI.toString());

            tr.runTask(new FilesystemCache.FilesystemTask<Object>()
            {
                @Override
                public Object run(FileSystem fs) throws Exception
                {
                    Path srcfilepath = new Path(new URI(sourceIRI.toString()));
                    Path dstfilepath = new Path(new URI(destinationIRI.toString()));
                   
                    // Ignore replaceExisting - Hadoop uses rename to move file
                    fs.rename(srcfilepath, dstfilepath);
                    return null;
                }
            });
        }
        catch(Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, sourceIRI);
        }
    }

    @Override
    public void moveFolder(final StorageURI sourceIRI, final StorageURI destinationIRI, boolean replaceExisting) throws ProviderException
    {
        // Hadoop uses rename() to move folder
        this.moveFile(sourceIRI, destinationIRI, replaceExisting);
    }

    /**
     * Convenience overload without the replace flag. moveFile ignores that flag, so the false
     * passed here has no effect.
     */
    public void moveFile(final StorageURI sourceIRI, final StorageURI destinationIRI) throws ProviderException
    {
        this.moveFile(sourceIRI, destinationIRI, false);
    }

    public void moveFolder(final StorageURI sourceIRI, final StorageURI destinationIRI) throws ProviderException
    {
        this.moveFile(sourceIRI, destinationIRI);
    }

    @Override
    public FileAttributes getFileAttributes(final StorageURI fileIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = fileIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<FileAttributes>()
            {
                public FileAttributes run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    // This check comes before the status lookup so a folder path is rejected
                    // rather than described as a file. The exception thrown here is caught by the
                    // outer catch and rethrown with the same code and URI.
                    if (!fs.isFile(filepath))
                    {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
                    }

                    FileStatus fstats = fs.getFileStatus(filepath);
                    // Writability comes from the owner's permission bits only, not from the
                    // identity of the process asking.
                    boolean isWritable = fstats.getPermission().getUserAction().implies(FsAction.WRITE);
                    // The name is the full path here, whereas listFolder gives the bare name.
                    // Modification time is passed as raw milliseconds, not as a Date as listFolder
                    // does.
                    return new FileMetadata(filepath.toString(), fstats.getLen(), fstats.getModificationTime(), isWritable);
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
        }
    }

    @Override
    public FolderAttributes getFolderAttributes(final StorageURI folderIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = folderIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<FolderAttributes>()
            {
                public FolderAttributes run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    // Only a folder passes; a regular file at this path is reported as
                    // ResourceNotFound.
                    if (!fs.isDirectory(filepath))
                    {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, folderIRI);
                    }

                    FileStatus fstats = fs.getFileStatus(filepath);
                    boolean isWritable = fstats.getPermission().getUserAction().implies(FsAction.WRITE);
                    return new FolderMetadata(filepath.toString(), new Date(fstats.getModificationTime()), isWritable);
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, folderIRI);
        }
    }

    @Override
    public ProviderChannel getReadOnlyChannel(final StorageURI fileIRI) throws ProviderException
    {
        try
        {
            final String stringIRI = fileIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<ProviderChannel>()
            {
                public ProviderChannel run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));
                    // The stream is opened before the status is read and is passed to the channel,
                    // which owns it from then on. Callers close the channel, not the stream.
                    FSDataInputStream fis = fs.open(filepath);
                    FileStatus stats = fs.getFileStatus(filepath);

                    return getReadOnlyChannel(fis, stats, fileIRI);
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
        }
    }

    @Override
    public ProviderChannel getChannel(final StorageURI fileIRI, final boolean create, final boolean truncate, final boolean append) throws ProviderException
    {
        try
        {
            final String stringIRI = fileIRI.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<ProviderChannel>()
            {
                public ProviderChannel run(FileSystem fs) throws Exception
                {
                    Path filepath = new Path(new URI(stringIRI));

                    // With create false, a missing file is rejected before fs.create could bring
                    // it into existence.
                    if (!create && !fs.exists(filepath))
                    {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
                    }

                    // Overwrite is true, so any existing content is discarded even when the caller
                    // asked to append.
                    FSDataOutputStream fos = fs.create(filepath, true);
                    // The status is read after create so it describes the file just opened for
                    // writing.
                    FileStatus stats = fs.getFileStatus(filepath);

                    return getWritableChannel(fos, stats, fileIRI);
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, fileIRI);
        }
    }
    
    @Override
    public FolderListEntry[] listFolder(final StorageURI uri) throws ProviderException
    {
        try
        {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = this.fs_cache_.getTaskRunnerForIRI(stringIRI);

            return tr.runTask(new FilesystemCache.FilesystemTask<FolderListEntry[]>()
            {
                public FolderListEntry[] run(FileSystem fs) throws Exception
                {
                    Path folderpath = new Path(new URI(stringIRI));
                    FileStatus[] lFiles = fs.listStatus(folderpath);
                    // One entry per listed status, in the order listStatus returns them. An empty
                    // folder gives a zero-length array.
                    FolderListEntry[] entries = new FolderListEntry[lFiles.length];
                    for (int i = 0; i < lFiles.length; ++i)
                    {
                        // Get the file name without folder path
                        String name = lFiles[i].getPath().getName();
                        boolean isWritable = lFiles[i].getPermission().getUserAction().implies(FsAction.WRITE);
                        
                        if (lFiles[i].isDir())
                        {
                            // Folder entries carry no length; only file entries get one.
                            entries[i] = new FolderMetadata(name, new Date(lFiles[i].getModificationTime()), isWritable);
                        }
                        else
                        {
                            entries[i] = new FileMetadata(name, lFiles[i].getLen(), new Date(lFiles[i].getModificationTime()), isWritable);
                        }
                    }

                    return entries;
                }
            });
        }
        catch (Exception e)
        {
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }
}
