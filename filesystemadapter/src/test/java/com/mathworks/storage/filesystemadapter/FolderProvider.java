/*
 * Implements the provider contract over a local directory so the adapter can be mounted against
 * real files. resolve maps each StorageURI onto a path under fRoot, and file and folder operations
 * go straight to java.nio.file. map translates IOExceptions into the provider's exception types.
 * Storage info and extended attributes are fixed values the tests compare against, and dispose
 * only records that it was called.
 */
package com.mathworks.storage.filesystemadapter;

import com.mathworks.storage.provider.AbstractProvider;
import com.mathworks.storage.provider.ExtendedAttributes;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.FolderNotEmptyException;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderChannelAdapter;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.storage.provider.ProviderStorageInfo;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * A provider over a local folder, to mount in tests.
 */
final class FolderProvider extends AbstractProvider
{
    /**
     * Reported as total capacity: 1L << 30 = 1073741824 bytes.
     */
    static final long CAPACITY = 1L << 30;
    /**
     * Reported as occupied whatever the folder holds: 3L << 20 = 3145728 bytes.
     */
    static final long OCCUPIED = 3L << 20;

    private final Path fRoot;
    /**
     * volatile, so a value set by dispose on any thread is seen by a later read on another thread
     * without locking.
     */
    volatile boolean fDisposed = false;

    FolderProvider(final Path root)
    {
        fRoot = root;
    }

    @Override
    public boolean fileExists(final StorageURI location)
    {
        // isRegularFile returns false for a missing path or a folder, so this never throws.
        return Files.isRegularFile(resolve(location));
    }

    @Override
    public boolean folderExists(final StorageURI location)
    {
        return Files.isDirectory(resolve(location));
    }

    @Override
    public void createFolder(final StorageURI location) throws ProviderException
    {
        try
        {
            // createDirectory needs the parent to exist. An existing path raises
            // FileAlreadyExistsException, which map turns into a plain ProviderIOException.
            Files.createDirectory(resolve(location));
        }
        catch (IOException e)
        {
            throw map(location, e);
        }
    }

    @Override
    public void removeFolder(final StorageURI location) throws ProviderException
    {
        // Files.delete removes only empty folders; a non-empty one raises
        // DirectoryNotEmptyException, which map turns into FolderNotEmptyException.
        remove(location);
    }

    @Override
    public FileAttributes getFileAttributes(final StorageURI location) throws ProviderException
    {
        final File file = resolve(location).toFile();
        // A missing path and a folder both give ResourceNotFoundException.
        if (!file.isFile())
        {
            throw new ResourceNotFoundException(location);
        }
        return new FileMetadata(file.getName(), file.length(), file.lastModified(), true);
    }

    @Override
    public FolderAttributes getFolderAttributes(final StorageURI location) throws ProviderException
    {
        final File folder = resolve(location).toFile();
        if (!folder.isDirectory())
        {
            throw new ResourceNotFoundException(location);
        }
        return new FolderMetadata(folder.getName(), new Date(folder.lastModified()), true);
    }

    @Override
    public ProviderChannel getChannel(final StorageURI location, final boolean create, final boolean truncate,
                                      final boolean append) throws ProviderException
    {
        // READ and WRITE are always requested, so one channel serves both. With create=true and
        // truncate=false the options are READ, WRITE, CREATE: a missing file is made and an
        // existing one is kept as it is. append is not an open option here; it goes to
        // ProviderChannelAdapter.
        final List<OpenOption> options = new ArrayList<>(List.of(StandardOpenOption.READ, StandardOpenOption.WRITE));
        if (create)
        {
            options.add(StandardOpenOption.CREATE);
        }
        if (truncate)
        {
            options.add(StandardOpenOption.TRUNCATE_EXISTING);
        }
        return open(location, append, options.toArray(new OpenOption[0]));
    }

    @Override
    public ProviderChannel getReadOnlyChannel(final StorageURI location) throws ProviderException
    {
        // Without CREATE, a missing file raises NoSuchFileException, which map turns into
        // ResourceNotFoundException.
        return open(location, false, StandardOpenOption.READ);
    }

    @Override
    public FolderListEntry[] listFolder(final StorageURI location) throws ProviderException
    {
        // try-with-resources closes the directory stream that Files.list keeps open. Each child
        // becomes folder or file metadata depending on whether it is a directory at the moment of
        // listing.
        try (Stream<Path> children = Files.list(resolve(location)))
        {
            return children.map(p -> p.toFile())
                           .map(f -> f.isDirectory()
                                     ? new FolderMetadata(f.getName(), new Date(f.lastModified()), true)
                                     : new FileMetadata(f.getName(), f.length(), f.lastModified(), true))
                           .toArray(FolderListEntry[]::new);
        }
        catch (IOException e)
        {
            throw map(location, e);
        }
    }

    @Override
    public ExtendedAttributes getExtendedAttributes(final StorageURI location)
    {
        final ExtendedAttributes attributes = new ExtendedAttributes();
        // Every location gets the same two attributes; WATERMARK carries the location's path, so a
        // folder d under the mount yields "/d".
        attributes.addAttribute("gds.sharing.shared", "true");
        attributes.addAttribute("WATERMARK", location.getPath());
        return attributes;
    }

    @Override
    public ProviderStorageInfo getProviderStorageInfo(final StorageURI location)
    {
        // Constant values, independent of what is stored under fRoot.
        final ProviderStorageInfo info = new ProviderStorageInfo();
        info.setStorageCapacity(CAPACITY);
        info.setSpaceOccupied(OCCUPIED);
        return info;
    }

    @Override
    public void dispose()
    {
        fDisposed = true;
    }

    private Path resolve(final StorageURI location)
    {
        // Drops the leading '/' so the result stays under fRoot, because resolving an absolute
        // path would replace fRoot. "/d/e" becomes fRoot/d/e, and the root "/" becomes "", which
        // resolves to fRoot itself. This requires every path to start with '/'.
        return fRoot.resolve(location.getPath().substring(1));
    }

    private void remove(final StorageURI location) throws ProviderException
    {
        try
        {
            Files.delete(resolve(location));
        }
        catch (IOException e)
        {
            throw map(location, e);
        }
    }

    private ProviderChannel open(final StorageURI location, final boolean append, final OpenOption... options)
        throws ProviderException
    {
        try
        {
            return new ProviderChannelAdapter(Files.newByteChannel(resolve(location), options), location, append, () -> {});
        }
        catch (IOException e)
        {
            throw map(location, e);
        }
    }

    /**
     * Only these two cases get their own types; anything else, such as FileAlreadyExistsException
     * or AccessDeniedException, becomes a ProviderIOException carrying the cause.
     */
    private static ProviderException map(final StorageURI location, final IOException e)
    {
        if (e instanceof NoSuchFileException)
        {
            return new ResourceNotFoundException(location);
        }
        if (e instanceof DirectoryNotEmptyException)
        {
            return new FolderNotEmptyException(location);
        }
        return new ProviderIOException(location, e);
    }
}
