/*
 * Checks the natural ordering of a Folder's listed entries: files sort ahead of folders, and
 * within each kind names compare case-sensitively, so an uppercase name comes before its lowercase
 * form.
 */
package com.mathworks.storage.provider;

import static org.junit.Assert.assertArrayEquals;

import java.util.Date;
import org.junit.Test;

public class FolderTest {
    @Test
    public void sortsFilesBeforeFoldersThenByCaseSensitiveName() {
        final Folder folder = new Folder("top", new Date(0), true);
        // Entries go in mixing kinds and cases out of the expected order, so the assertion passes
        // only if the sort reorders them.
        folder.addFolder(new FolderMetadata("A", new Date(0), true));
        folder.addFile(new FileMetadata("b", 0, 0, true));
        folder.addFile(new FileMetadata("B", 0, 0, true));
        folder.addFolder(new FolderMetadata("a", new Date(0), true));

        final FolderListEntry[] entries = folder.listEntries().toArray(new FolderListEntry[0]);
        // Arrays.sort on objects uses their own compareTo, so this tests FolderListEntry's
        // Comparable ordering, not the order listEntries returns.
        java.util.Arrays.sort(entries);
        final String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = (entries[i].isFolder() ? "d:" : "f:") + entries[i].getName();
        }
        // "B" before "b" and "A" before "a" because an uppercase letter has a lower character code
        // than its lowercase form.
        assertArrayEquals(new String[]{"f:B", "f:b", "d:A", "d:a"}, names);
    }
}
