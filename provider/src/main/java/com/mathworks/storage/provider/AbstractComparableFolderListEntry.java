/*
 * Gives folder-listing entries a natural order: files sort before folders, and two entries of the
 * same kind sort by name.
 */
package com.mathworks.storage.provider;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractComparableFolderListEntry implements FolderListEntry {
    @Override
    public int compareTo(@NotNull FolderListEntry that) {
        if (isFolder() == that.isFolder()) {
            return getName().compareTo(that.getName());
        } else {
            return isFolder() ? 1 : -1;
        }
    }
}
