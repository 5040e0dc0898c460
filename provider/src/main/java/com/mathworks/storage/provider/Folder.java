package com.mathworks.storage.provider;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.jetbrains.annotations.NotNull;

/**
 * Class that represents a folder on the fileystem.
 */
public final class Folder
{
    /**
     * Files and folders are keyed by name in separate maps. A file and a folder may therefore
     * share a name, and both then appear in listEntries.
     */
    private final Map<String, FileMetadata> fFiles;
    private final Map<String, FolderMetadata> fFolders;
    private final FolderMetadata fMetaData;

    public Folder(@NotNull String name, @NotNull Date lastModified, boolean writable)
    {
        this(new FolderMetadata(name, lastModified, writable));
    }

    public Folder(@NotNull FolderMetadata folderMetaData)
    {
        fMetaData = folderMetaData;
        fFiles = new HashMap<>();
        fFolders = new HashMap<>();
    }

    /**
     * Copies the file and folder maps; the entries and the metadata are shared with the original.
     */
    public Folder(@NotNull Folder folder)
    {
        this(folder, folder.fMetaData);
    }

    public Folder(@NotNull Folder folder, @NotNull FolderMetadata folderMetaData)
    {
        fMetaData = folderMetaData;
        fFiles = new HashMap<>(folder.fFiles);
        fFolders = new HashMap<>(folder.fFolders);
    }

    public FolderMetadata getMetaData()
    {
        return fMetaData;
    }

    /**
     * Adds a file to this folder, replacing any file with the same name.
     *
     * @param fileMetadata file to add.
     */
	 public void addFile(@NotNull FileMetadata fileMetadata)
    {
        fFiles.put(fileMetadata.getName(), fileMetadata);
    }

    /**
     * Removes the file with the given name from this folder, if it exists.
     *
     * @param name name of file to remove from the folder.
     * @return the removed file, if one existed with the given name.
     */
    public FileMetadata removeFile(@NotNull String name)
    {
        return fFiles.remove(name);
    }

    /**
     * Adds the given folder to this folder, replacing any existing folder with the same name.
     * @param folderMetadata folder to add.
     */
    public void addFolder(@NotNull FolderMetadata folderMetadata)
    {
        fFolders.put(folderMetadata.getName(), folderMetadata);
    }

    /**
     * Removes the folder with the given name from this folder, if it exists.
     *
     * @param name name of folder to remove.
     * @return the removed folder metadata, if one existed with that name.
     */
    public FolderMetadata removeFolder(@NotNull String name)
    {
        return fFolders.remove(name);
    }

    /**
     * Does this folder contain any files or any folders?
     * @return true iff this folder contains no entries.
     */
    public boolean isEmpty()
    {
        return fFiles.isEmpty() && fFolders.isEmpty();
    }

    public Set<FileMetadata> getFiles()
    {
        // Returns a snapshot that cannot be modified; later adds and removes do not show in it.
        final Set<FileMetadata> result = new HashSet<>();
        result.addAll(fFiles.values());
        return Collections.unmodifiableSet(result);
    }

    public Set<FolderMetadata> getFolders()
    {
        final Set<FolderMetadata> result = new HashSet<>();
        result.addAll(fFolders.values());
        return Collections.unmodifiableSet(result);
    }

    /**
     * Does this directory contain a folder with the specified name?
     * @param name folder name to look for.
     * @return true iff this directory contains a folder with the given name.
     */
    public boolean hasFolder(final @NotNull String name)
    {
        // Scans a fresh copy of all folders, so this is linear in the folder count rather than a
        // map lookup.
        return CollectionUtils.exists(getFolders(), new NamePredicate(name));
    }

    /**
     * Does this directory contain a file with the specified name?
     * @param name file name to look for.
     * @return true iff this directory contains a file with the given name.
     */
    public boolean hasFile(final @NotNull String name)
    {
        return CollectionUtils.exists(getFiles(), new NamePredicate(name));
    }

    public FolderMetadata getFolder(final @NotNull String name)
    {
        // Returns null when no folder has that name; getFile does the same for files.
        return (FolderMetadata) CollectionUtils.find(getFolders(), new NamePredicate(name));
    }

    public FileMetadata getFile(final @NotNull String name)
    {
        return (FileMetadata) CollectionUtils.find(getFiles(), new NamePredicate(name));
    }

    public Set<FolderListEntry> listEntries()
    {
        final Set<FolderMetadata> folders = getFolders();
        final Set<FileMetadata> files = getFiles();
        // A new, modifiable set; changing it does not change this folder.
        final Set<FolderListEntry> entries = new HashSet<>(folders.size() + files.size());
        entries.addAll(files);
        entries.addAll(folders);
        return entries;
    }

    private static class NamePredicate implements Predicate
    {
        private final String fNameToFind;

        private NamePredicate(String nameToFind)
        {
            fNameToFind = nameToFind;
        }

        @Override
        public boolean evaluate(Object o)
        {
            // Matches only an exact, case-sensitive name; any other object type never matches.
            if (o instanceof FolderMetadata)
            {
                final FolderMetadata metadata = (FolderMetadata) o;
                return fNameToFind.equals(metadata.getName());
            }
            else if (o instanceof FileMetadata)
            {
                final FileMetadata metadata = (FileMetadata) o;
                return fNameToFind.equals(metadata.getName());
            }
            else
            {
                return false;
            }
        }
    }
}
