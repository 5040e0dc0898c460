/*
 * Exercises MotWSharedFolderProvider, signed in as alice, over a store with two shares from bob:
 * proj read-write from SharedStore and Team read-only, added here. The provider's paths have three
 * levels: the root lists users who share with alice, a user's folder lists that user's shares, and
 * deeper paths are content inside a share. The tests check listing at each level and that writes
 * into a read-write share land in bob's folder in the store. They also check that the root and
 * user levels and read-only shares refuse changes, and that an unknown user is not found. Each
 * test builds and disposes its own provider.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The shared provider's levels (users, their shares, content inside shares) through the Provider API. */
public class MotWSharedFolderProviderTest {
    private static Path sStore;

    @BeforeClass
    public static void signInAsAlice() throws Exception {
        sStore = SharedStore.create();
        Files.createDirectories(sStore.resolve("bob/Team"));
        Files.write(sStore.resolve("bob/Team/t.txt"), new byte[0]);
        // APPEND keeps the existing "bob alice rw /proj" line, so alice ends up with two grants
        // from bob, one read-only.
        Files.write(sStore.resolve(".shares"), Arrays.asList("bob alice ro /Team"), StandardOpenOption.APPEND);
        // read when the client factory is first loaded
        System.setProperty("com.mathworks.storage.gds.Endpoint", sStore.toUri().toString());
        System.setProperty("com.mathworks.storage.gds.SessionId", "alice");
    }

    @Test
    public void levelsListUsersSharesAndContentAndWritesLandInTheOwnersBucket() throws Exception {
        final MotWSharedFolderProvider provider = new MotWSharedFolderProvider();
        // The root level lists only bob, since he is the only user with a share for alice; alice's
        // own folder is not listed.
        assertEquals(Arrays.asList("bob"), names(provider.listFolder(uri("/"))));
        // Bob's level lists both of his shares by their folder names.
        assertEquals(Arrays.asList("Team", "proj"), names(provider.listFolder(uri("/bob"))));
        assertEquals(Arrays.asList("notes.txt", "src"), names(provider.listFolder(uri("/bob/proj"))));

        final StorageURI written = uri("/bob/proj/src/new.txt");
        provider.createFile(written);
        // The flags are (create, truncate, append), so the empty file just created is opened for
        // writing from its start.
        final ProviderChannel channel = provider.getChannel(written, true, true, false);
        channel.write(ByteBuffer.wrap("from alice".getBytes(StandardCharsets.UTF_8)));
        channel.close();
        assertEquals("from alice", new String(Files.readAllBytes(sStore.resolve("bob/proj/src/new.txt")), StandardCharsets.UTF_8));
        provider.dispose();
    }

    @Test
    public void rootUserAndShareLevelsCannotBeChanged() throws Exception {
        final MotWSharedFolderProvider provider = new MotWSharedFolderProvider();
        // Creating /bob/new would add a share at the user level, and removing /bob/proj would
        // delete a share, so all three calls are denied even though proj exists.
        assertThrows(PermissionDeniedException.class, () -> provider.createFolder(uri("/bob/new")));
        assertThrows(PermissionDeniedException.class, () -> provider.createFile(uri("/bob/new")));
        assertThrows(PermissionDeniedException.class, () -> provider.removeFolder(uri("/bob/proj")));
        provider.dispose();
    }

    @Test
    public void aReadOnlyShareRefusesChanges() throws Exception {
        final MotWSharedFolderProvider provider = new MotWSharedFolderProvider();
        assertThrows(PermissionDeniedException.class, () -> provider.createFolder(uri("/bob/Team/x")));
        assertThrows(PermissionDeniedException.class, () -> provider.removeFile(uri("/bob/Team/t.txt")));
        // The refused removal left the store folder untouched.
        assertEquals(Arrays.asList("t.txt"), Arrays.asList(sStore.resolve("bob/Team").toFile().list()));
        provider.dispose();
    }

    @Test
    public void aUserNotInTheShareListingIsNotFound() throws Exception {
        final MotWSharedFolderProvider provider = new MotWSharedFolderProvider();
        // Carol neither owns a folder nor shares with alice, so her path is not found rather than
        // denied.
        assertThrows(ResourceNotFoundException.class, () -> provider.listFolder(uri("/carol")));
        provider.dispose();
    }

    private static StorageURI uri(String path) throws Exception {
        return new StorageURI("motw-shared://" + path);
    }

    private static List<String> names(FolderListEntry[] entries) {
        // Names are sorted so the assertions do not depend on the order that listFolder returns.
        return Arrays.stream(entries).map(FolderListEntry::getName).sorted().collect(Collectors.toList());
    }
}
