/*
 * Covers GDSProvider's handling of large files, cached content and batched deletions against a
 * StoreFixture store. A file over 5 MiB is written through one provider and read through another,
 * so the reader must download it. A folder removed here and recreated elsewhere must not serve
 * stale cached bytes. With aggregated deletions on, removed files must vanish from listings at
 * once while the store catches up later.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.ResourceAlreadyExistsException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderCreateRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.*;

/** Large transfers in chunks, the content cache, and aggregated deletions. */
public class GDSTransferTest {
    @BeforeClass
    public static void aggregateDeletions() {
        // read once when GDSFileAccess loads
        System.setProperty("com.mathworks.storage.gds.AggregatedDeletions", "true");
    }

    // a chunk whose reply beats its callback used to stall the read 5 s
    @Test(timeout = 5000)
    public void largeFileWrittenAsyncAndReadInParallelChunks() throws Exception {
        final StoreFixture fixture = new StoreFixture();
        // 5 × 1024 × 1024 + 123 = 5243003 bytes; the extra 123 keeps the size off a round
        // boundary.
        final byte[] content = new byte[5 * 1024 * 1024 + 123];
        // A fixed seed gives the same content on every run, so a failure can be reproduced.
        new Random(7).nextBytes(content);
        final StorageURI big = new StorageURI("gds:///big.bin");
        // StoreFixture.write closes the channel, after which the whole file must already be on
        // disk.
        StoreFixture.write(new GDSProvider(fixture.tokenFactory("alice")).getChannel(big, true, false, false), content);
        assertArrayEquals(content, Files.readAllBytes(fixture.file("alice/big.bin")));

        // a second provider has nothing cached, so it downloads the chunks
        assertArrayEquals(content, StoreFixture.read(new GDSProvider(fixture.tokenFactory("alice")).getReadOnlyChannel(big)));
    }

    @Test
    public void removedFolderDropsCachedContent() throws Exception {
        final StoreFixture fixture = new StoreFixture();
        final GDSProvider provider = new GDSProvider(fixture.tokenFactory("alice"));
        final StorageURI file = new StorageURI("gds:///d/f.txt");
        provider.createFolder(new StorageURI("gds:///d"));
        StoreFixture.write(provider.getChannel(file, true, false, false), "aaaa".getBytes(StandardCharsets.UTF_8));
        // This read caches "aaaa" in the provider.
        assertEquals("aaaa", new String(StoreFixture.read(provider.getReadOnlyChannel(file)), StandardCharsets.UTF_8));
        // The recursive removal must also drop the content cached for files under d.
        provider.removeFolderRecursively(new StorageURI("gds:///d"));

        final FileAccess elsewhere = fixture.otherClient("alice").getFileAccess();
        elsewhere.createFolder(new FolderCreateRequest().withResource(new Resource().withPath("/d")));
        // Same path and same 4-byte length as before, so only the bytes differ.
        elsewhere.createFile(new FileCreateRequest().withResource(new Resource().withPath("/d/f.txt"))
                .withContent("bbbb".getBytes(StandardCharsets.UTF_8)));
        assertEquals("bbbb", new String(StoreFixture.read(provider.getReadOnlyChannel(file)), StandardCharsets.UTF_8));
    }

    @Test(timeout = 10000)
    public void aggregatedDeletionsLeaveListingAtOnceAndStoreSoon() throws Exception {
        final StoreFixture fixture = new StoreFixture();
        final GDSProvider provider = new GDSProvider(fixture.tokenFactory("alice"));
        provider.createFolder(new StorageURI("gds:///del"));
        for (int i = 0; i < 3; i++) {
            provider.createFile(new StorageURI("gds:///del/" + i));
        }
        for (int i = 0; i < 3; i++) {
            provider.removeFile(new StorageURI("gds:///del/" + i));
        }
        // The listing is empty right after removal, even though the deletions may not have reached
        // the store yet.
        assertEquals(0, provider.listFolder(new StorageURI("gds:///del")).length);
        try {
            // The second removal fails as not found, whatever the store still holds.
            provider.removeFile(new StorageURI("gds:///del/0"));
            fail("removed a file twice");
        } catch (ResourceNotFoundException expected) {
        }
        try {
            // waits until the deletions under the folder are done
            provider.createFolder(new StorageURI("gds:///del"));
            fail("created an existing folder");
        } catch (ResourceAlreadyExistsException expected) {
        }
        // The folder is now empty as far as the provider knows, so a plain removeFolder succeeds.
        provider.removeFolder(new StorageURI("gds:///del"));
        assertEquals(0, provider.listFolder(new StorageURI("gds:///")).length);
        // Waits in 50 ms steps for the folder to leave the store; the test's own 10000 ms timeout
        // bounds the whole method as well.
        final long end = System.currentTimeMillis() + 10000;
        while (Files.exists(fixture.file("alice/del"))) {
            assertTrue("deletions never reached the store", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
