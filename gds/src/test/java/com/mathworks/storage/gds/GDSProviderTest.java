/*
 * Runs GDSProvider against a StoreFixture store, signed in as alice, so each call can be checked
 * both through the provider and on disk under alice/. The first test takes a file through create,
 * append, move, timestamp, attributes, folder move and removal. The second checks that failing
 * operations raise specific provider exception types. setUp builds a fresh store and provider for
 * every test, and tearDown disposes the provider.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.ExtendedFeature;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderNotEmptyException;
import com.mathworks.storage.provider.ResourceAlreadyExistsException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** GDSProvider's operations, end to end on a store folder, and the errors they surface. */
public class GDSProviderTest {
    private StoreFixture fFixture;
    private GDSProvider fProvider;

    @Before
    public void setUp() throws Exception {
        fFixture = new StoreFixture();
        // A new store per test keeps listings independent, so the final root listing can be
        // expected to be empty.
        fProvider = new GDSProvider(fFixture.tokenFactory("alice"));
    }

    @After
    public void tearDown() {
        fProvider.dispose();
    }

    private static StorageURI uri(String text) throws Exception {
        return new StorageURI(text);
    }

    @Test
    public void operationsReachTheStore() throws Exception {
        fProvider.createFolder(uri("gds:///docs"));
        // (create, truncate, append)
        StoreFixture.write(fProvider.getChannel(uri("gds:///docs/a.txt"), true, false, false),
                "hello".getBytes(StandardCharsets.UTF_8));
        // The bytes land under alice/, the area of the user whose token signed in.
        assertEquals("hello", new String(Files.readAllBytes(fFixture.file("alice/docs/a.txt")), StandardCharsets.UTF_8));
        assertEquals("hello", new String(StoreFixture.read(fProvider.getReadOnlyChannel(uri("gds:///docs/a.txt"))),
                StandardCharsets.UTF_8));
        StoreFixture.write(fProvider.getChannel(uri("gds://alice/docs/a.txt"), false, false, true),
                " world".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello world", new String(Files.readAllBytes(fFixture.file("alice/docs/a.txt")), StandardCharsets.UTF_8));

        // After the move within the same folder, the listing holds only b.txt, a.txt is gone, and
        // the size is still 11.
        fProvider.moveFile(uri("gds:///docs/a.txt"), uri("gds:///docs/b.txt"), false);
        final FolderListEntry[] entries = fProvider.listFolder(uri("gds:///docs"));
        assertEquals(1, entries.length);
        assertEquals("b.txt", entries[0].getName());
        assertFalse(fProvider.fileExists(uri("gds:///docs/a.txt")));
        assertEquals(11, fProvider.getFileAttributes(uri("gds:///docs/b.txt")).getSize());

        // The new time is visible both through the provider and on the stored file, compared in
        // milliseconds.
        fProvider.setLastModified(uri("gds:///docs/b.txt"), 1500000000000L);
        assertEquals(1500000000000L, fProvider.getFileAttributes(uri("gds:///docs/b.txt")).getLastModified());
        assertEquals(1500000000000L, Files.getLastModifiedTime(fFixture.file("alice/docs/b.txt")).toMillis());

        assertNotNull(fProvider.getExtendedAttributes(uri("gds:///docs/b.txt")).getAttribute("WATERMARK"));
        // A folder the user made is reported as not shared.
        assertEquals("false", fProvider.getExtendedAttributes(uri("gds:///docs")).getAttribute("gds.sharing.shared"));
        // Occupied space equals the 11 bytes of the only file in the store.
        assertEquals(11, fProvider.getProviderStorageInfo(uri("gds:///")).getSpaceOccupied());
        assertTrue(fProvider.hasFeature(ExtendedFeature.RecursiveFolderRemoval));

        // The moved folder keeps its content, so b.txt is then found under papers.
        fProvider.moveFolder(uri("gds:///docs"), uri("gds:///papers"), false);
        assertTrue(fProvider.folderExists(uri("gds:///papers")));
        fProvider.removeFile(uri("gds:///papers/b.txt"));
        // Succeeds because the only file was removed first; the second test shows that a non-empty
        // folder is refused.
        fProvider.removeFolder(uri("gds:///papers"));
        assertFalse(Files.exists(fFixture.file("alice/papers")));
        assertEquals(0, fProvider.listFolder(uri("gds:///")).length);
    }

    @Test
    public void errorsSurfaceAsProviderExceptions() throws Exception {
        // A nested folder makes full non-empty for the removal attempt below.
        fProvider.createFolder(uri("gds:///full"));
        fProvider.createFolder(uri("gds:///full/inner"));
        try {
            // Each catch names one exact type; any other exception escapes and fails the test.
            fProvider.createFolder(uri("gds:///full"));
            fail("created twice");
        } catch (ResourceAlreadyExistsException expected) {
        }
        try {
            fProvider.removeFolder(uri("gds:///full"));
            fail("removed a non-empty folder");
        } catch (FolderNotEmptyException expected) {
        }
        try {
            fProvider.getReadOnlyChannel(uri("gds:///full/missing.txt"));
            fail("read a missing file");
        } catch (ResourceNotFoundException expected) {
        }
        // One call removes both full and inner.
        fProvider.removeFolderRecursively(uri("gds:///full"));
        assertFalse(Files.exists(fFixture.file("alice/full")));
    }
}
