package com.mathworks.storage.provider;

/**
 * Represents the {@link FolderListEntry} type which changed. For example, a folder was created in some folder that was
 * being watched by a client. In that case, the entry type would be <code>Folder</code> because a <code>Folder</code>
 * was the entry that changed in the watched folder.
 */
public enum EventEntryType
{
    /**
     * NativePublisher sends name(), so renaming a constant changes what native code receives.
     */
    File,
    Folder
}
