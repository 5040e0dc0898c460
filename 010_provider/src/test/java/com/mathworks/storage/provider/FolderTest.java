package com.mathworks.storage.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;

public class FolderTest {
    @Test
    public void addsRemovesAndFindsEntriesByExactName() {
        final Folder folder = new Folder("top", new Date(1000), true);
        assertTrue(folder.isEmpty());
        final FileMetadata file = new FileMetadata("a.txt", 3, 2000, true);
        folder.addFile(file);
        folder.addFolder(new FolderMetadata("sub", new Date(3000), false));

        assertFalse(folder.isEmpty());
        assertTrue(folder.hasFile("a.txt"));
        assertFalse(folder.hasFile("A.txt"));
        assertFalse(folder.hasFolder("a.txt"));
        assertSame(file, folder.getFile("a.txt"));
        assertEquals(3000, folder.getFolder("sub").getLastModified());
        assertEquals(2, folder.listEntries().size());

        folder.addFile(file.withSize(5));
        assertEquals(5, folder.getFile("a.txt").getSize());
        assertEquals(1, folder.getFiles().size());

        assertSame(null, folder.removeFile("missing"));
        assertEquals("sub", folder.removeFolder("sub").getName());
        assertNull(folder.getFolder("sub"));
        folder.removeFile("a.txt");
        assertTrue(folder.isEmpty());
    }

    @Test
    public void copiesShareEntriesButNotMembership() {
        final Folder folder = new Folder("top", new Date(1000), true);
        folder.addFile(new FileMetadata("a", 1, 1, true));
        final Folder copy = new Folder(folder);
        copy.removeFile("a");
        assertTrue(folder.hasFile("a"));

        final Folder retimed = new Folder(folder, folder.getMetaData().withLastModified(5000L));
        assertEquals(5000, retimed.getMetaData().getLastModified());
        assertEquals(1000, folder.getMetaData().getLastModified());
        assertSame(folder.getFile("a"), retimed.getFile("a"));
    }

    @Test
    public void sortsFilesBeforeFoldersThenByCaseSensitiveName() {
        final Folder folder = new Folder("top", new Date(0), true);
        folder.addFolder(new FolderMetadata("A", new Date(0), true));
        folder.addFile(new FileMetadata("b", 0, 0, true));
        folder.addFile(new FileMetadata("B", 0, 0, true));
        folder.addFolder(new FolderMetadata("a", new Date(0), true));

        final FolderListEntry[] entries = folder.listEntries().toArray(new FolderListEntry[0]);
        java.util.Arrays.sort(entries);
        final String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = (entries[i].isFolder() ? "d:" : "f:") + entries[i].getName();
        }
        assertArrayEquals(new String[]{"f:B", "f:b", "d:A", "d:a"}, names);
    }
}
