/*
 * Maps a storage provider's file and folder operations onto a Hadoop FileSystem. Every operation
 * follows one path: the StorageURI becomes a string, FilesystemCache hands back a task runner for
 * that string, and an anonymous FilesystemTask builds a Hadoop Path from the same string and does
 * the work on the FileSystem it is given. Each call runs inside a ContextClassLoaderGuard held by
 * try-with-resources. Any Exception, including a ProviderException thrown inside a task, is logged
 * through Log.logException and replaced by a new ResourceNotFound ProviderException. Channels are
 * built in two steps: this class opens the stream and reads its status, then hands both to the
 * abstract overloads that subclasses implement.
 */
package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.AbstractProvider;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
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

public abstract class HadoopProviderImpl extends AbstractProvider {
    /**
     * The only state the operations share, created once per provider from its scheme; every method
     * asks it for the runner that matches the URI it was given.
     */
    private FilesystemCache fs_cache_;

    /**
     * An exception from FilesystemCache propagates unwrapped, so no provider exists if the cache
     * cannot be set up for the scheme.
     */
    public HadoopProviderImpl(String scheme) throws Exception {
        fs_cache_ = new FilesystemCache(scheme);
    }

    /**
     * Return an instance that implements interface ProviderChannel with read-only access.
     * Called from inside a filesystem task with a stream that is already open and the status read
     * just after opening it.
     *
     * @param fis - hdfs input stream
     * @param stats - hdfs file status
     * @param uri - resource uri
     *
     * @return An interface ProviderChannel that provides read-only access
     */
    public abstract ProviderChannel getReadOnlyChannel(FSDataInputStream fis, FileStatus stats, StorageURI uri) throws Exception;
    /**
     * Return an instance that implements interface ProviderChannel with write access.
     * Called from inside a filesystem task with the stream returned by create or append and the
     * status read after opening it, so the length matches the file as opened.
     *
     * @param fos - hdfs output stream
     * @param stats - hdfs file status
     * @param uri - resource uri
     *
     * @return An interface ProviderChannel that provides write access
     */
    public abstract ProviderChannel getWritableChannel(FSDataOutputStream fos, FileStatus stats, StorageURI uri) throws Exception;

    @Override
    public boolean fileExists(final StorageURI uri) throws ProviderException {
        // Try-with-resources closes the guard before the catch block runs, so the logging and
        // rethrow below happen after it has been closed.
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            // The runner is chosen by the full URI string, so URIs that name different filesystems
            // are served by different runners.
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<Boolean>() {
                @Override
                public Boolean run(FileSystem fs) throws Exception {
                    // new URI can throw URISyntaxException for a malformed string; like every
                    // other failure, it surfaces as ResourceNotFound.
                    Path filepath = new Path(new URI(stringIRI));
                    // A path that exists but is a directory yields false here, not an error.
                    return ((fs.exists(filepath)) && (fs.isFile(filepath)));
                }
            });
        } catch (Exception e) {
            // Log.logException writes nothing unless its package logger is set to FINER or finer,
            // and Log turns that logger off when it is created; callers see only the replacement
            // exception below.
            Log.logException(HadoopProviderImpl.class, "fileExists", e, uri);
            // The original cause is dropped, so a permission or network error looks the same to
            // the caller as a missing file.
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }

    }

    @Override
    public boolean folderExists(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<Boolean>() {
                @Override
                public Boolean run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // Mirrors fileExists: an existing regular file yields false.
                    return ((fs.exists(filepath) && (fs.isDirectory(filepath))));
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "folderExists", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public void createFile(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            tr.runTask(new FilesystemCache.FilesystemTask<Object>() {
                @Override
                public Object run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // The boolean from createNewFile is ignored, so this call does not fail when
                    // the file already exists.
                    fs.createNewFile(filepath);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "createFile", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public void createFolder(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            tr.runTask(new FilesystemCache.FilesystemTask<Object>() {
                @Override
                public Object run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // mkdirs also creates any missing parent folders; its boolean result is
                    // ignored.
                    fs.mkdirs(filepath);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "createFolder", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public void removeFile(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            tr.runTask(new FilesystemCache.FilesystemTask<Object>() {
                @Override
                public Object run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // The boolean result is ignored, so deleting a path that is not there
                    // completes without an exception.
                    fs.delete(filepath);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "removeFile", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public void removeFolder(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            tr.runTask(new FilesystemCache.FilesystemTask<Object>() {
                @Override
                public Object run(FileSystem fs) throws Exception {
                    Path folderpath = new Path(new URI(stringIRI));
                    // The recursive flag removes everything under the folder along with it.
                    fs.delete(folderpath, true);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "removeFolder", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public FileAttributes getFileAttributes(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<FileAttributes>() {
                @Override
                public FileAttributes run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // isFile is false both for a missing path and for a directory; the
                    // ProviderException thrown here reaches the outer catch, is logged, and is
                    // replaced by an equivalent one.
                    if (!(fs.isFile(filepath))) {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
                    }
                    FileStatus fstats = fs.getFileStatus(filepath);
                    // Only the owner's permission bits are checked, not group or other bits or the
                    // identity of the caller; for example rw-r--r-- gives an owner action of rw-,
                    // which implies WRITE, so isWritable is true.
                    boolean isWritable = fstats.getPermission().getUserAction().implies(FsAction.WRITE);
                    // The full path string is stored as the name, whereas listFolder stores only
                    // the last path component.
                    return new FileMetadata(filepath.toString(), fstats.getLen(), fstats.getModificationTime(), isWritable);
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "getFileAttributes", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public FolderAttributes getFolderAttributes(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<FolderAttributes>() {
                @Override
                public FolderAttributes run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // A missing path and a regular file both fail this check and end as
                    // ResourceNotFound.
                    if (!(fs.isDirectory(filepath))) {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
                    }
                    FileStatus fstats = fs.getFileStatus(filepath);
                    boolean isWritable = fstats.getPermission().getUserAction().implies(FsAction.WRITE);
                    // The modification time is epoch milliseconds, wrapped in a Date for
                    // FolderMetadata.
                    return new FolderMetadata(filepath.toString(), new Date(fstats.getModificationTime()), isWritable);
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "getFolderAttributes", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public ProviderChannel getReadOnlyChannel(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<ProviderChannel>() {
                @Override
                public ProviderChannel run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // The stream is opened before the status is read, which keeps the order the
                    // abstract overload expects.
                    FSDataInputStream fis = fs.open(filepath);
                    FileStatus stats = fs.getFileStatus(filepath);
                    // Calls the subclass overload; the returned channel now holds the open input
                    // stream.
                    return getReadOnlyChannel(fis, stats, uri);
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "getReadOnlyChannel", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public ProviderChannel getChannel(final StorageURI uri, final boolean create, final boolean truncate, final boolean append) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<ProviderChannel>() {
                @Override
                public ProviderChannel run(FileSystem fs) throws Exception {
                    Path filepath = new Path(new URI(stringIRI));
                    // A missing file is created only when create is set.
                    if ((create || fs.exists(filepath))) {
                        // An existing file is replaced only when truncate is set; with append the
                        // channel writes after its content. Otherwise create refuses an existing
                        // file, since Hadoop cannot write into one.
                        FSDataOutputStream fos = (append && !truncate && fs.exists(filepath))
                                ? fs.append(filepath) : fs.create(filepath, truncate);
                        // The status is read after create or append, so the length matches the
                        // opened file: 0 after a truncating create, the existing size after an
                        // append.
                        FileStatus stats = fs.getFileStatus(filepath);
                        // The subclass receives the output stream and owns it from here.
                        return getWritableChannel(fos, stats, uri);
                    } else {
                        // Reached only when create is false and nothing exists at the path.
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
                    }

                }
            });
        } catch (Exception e) {
            // The three flags are logged with the URI so the failing mode can be seen in the log.
            Log.logException(HadoopProviderImpl.class, "getChannel", e, uri, create, truncate, append);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }

    @Override
    public void moveFile(final StorageURI srcUri, final StorageURI dstUri, boolean overwrite) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            // The runner is picked from the source URI alone, so both paths are resolved against
            // the FileSystem that serves the source.
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(srcUri.toString());
            tr.runTask(new FilesystemCache.FilesystemTask<Object>() {
                @Override
                public Object run(FileSystem fs) throws Exception {
                    Path srcfilepath = new Path(new URI(srcUri.toString()));
                    Path dstfilepath = new Path(new URI(dstUri.toString()));
                    // Hadoop's rename refuses an existing file and moves into an existing folder, so
                    // an existing destination fails the move unless overwrite is set; then it is
                    // removed first (a non-empty folder is refused).
                    if (!srcfilepath.equals(dstfilepath) && fs.exists(dstfilepath)) {
                        // The source is checked before anything is deleted, so a missing source
                        // never costs the caller an existing destination.
                        if (!overwrite || !fs.exists(srcfilepath)) {
                            throw new ProviderException(ProviderErrorCode.ResourceNotFound, srcUri);
                        }
                        // The delete is non-recursive; this is what makes a non-empty destination
                        // folder fail.
                        fs.delete(dstfilepath, false);
                    }
                    // Hadoop reports a failed rename as false rather than throwing, so that result
                    // is turned into an exception here.
                    if (!fs.rename(srcfilepath, dstfilepath)) {
                        throw new ProviderException(ProviderErrorCode.ResourceNotFound, srcUri);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "moveFile", e, srcUri, dstUri, overwrite);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, srcUri);
        }

    }

    @Override
    public void moveFolder(StorageURI srcUri, StorageURI dstUri, boolean overwrite) throws ProviderException {
        // Folders use the same rename logic as files; no check is made that the source is actually
        // a folder.
        moveFile(srcUri, dstUri, overwrite);
    }

    /**
     * Convenience overload without the replace flag: an existing destination fails the move.
     */
    public void moveFile(StorageURI srcUri, StorageURI dstUri) throws ProviderException {
        moveFile(srcUri, dstUri, false);
    }

    public void moveFolder(StorageURI srcUri, StorageURI dstUri) throws ProviderException {
        // Goes through the two-argument moveFile, so overwrite is false and an existing
        // destination fails the move.
        moveFile(srcUri, dstUri);
    }

    @Override
    public FolderListEntry[] listFolder(final StorageURI uri) throws ProviderException {
        try (ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard();) {
            final String stringIRI = uri.toString();
            FilesystemCache.FilesystemTaskRunner tr = fs_cache_.getTaskRunnerForIRI(stringIRI);
            return tr.runTask(new FilesystemCache.FilesystemTask<FolderListEntry[]>() {
                @Override
                public FolderListEntry[] run(FileSystem fs) throws Exception {
                    Path folderpath = new Path(new URI(stringIRI));
                    // listStatus returns one status per direct child; nested contents are not
                    // descended into.
                    FileStatus[] lFiles = fs.listStatus(folderpath);
                    // The result array has the same length as the status array and the same
                    // indexing, so every slot is filled by the loop.
                    FolderListEntry entries[] = new FolderListEntry[lFiles.length];
                    for (int i = 0; i < lFiles.length; i++) {
                        // Only the last path component is kept, so entries are relative to the
                        // listed folder.
                        String name = lFiles[i].getPath().getName();
                        boolean isWritable = lFiles[i].getPermission().getUserAction().implies(FsAction.WRITE);
                        // Directories become FolderMetadata without a length; everything else
                        // becomes FileMetadata with its byte length.
                        if (lFiles[i].isDir()) {
                            entries[i] =  new FolderMetadata(name,
                                    new Date(lFiles[i].getModificationTime()),
                                    isWritable);
                        } else {
                            entries[i] = new FileMetadata(name,
                                    lFiles[i].getLen(),
                                    new Date(lFiles[i].getModificationTime()),
                                    isWritable);
                        }
                    }
                    // An empty folder yields an array of length zero, not null.
                    return entries;
                }
            });
        } catch (Exception e) {
            Log.logException(HadoopProviderImpl.class, "listFolder", e, uri);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, uri);
        }
    }
}
