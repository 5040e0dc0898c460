/*
 * Builds a fresh temporary store in which alice owns docs, bob owns proj with src and a notes.txt
 * holding NOTES, and .shares grants alice read-write access to bob's /proj. isMounted checks
 * whether a folder appears as a mount point in this process's mount table.
 */
package com.mathworks.storage.motw;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/** A store folder where bob shares his folder /proj with alice, read-write; and mount checks. */
final class SharedStore {
    static final String NOTES = "shared notes";

    private SharedStore() {
    }

    static Path create() throws IOException {
        final Path store = Files.createTempDirectory("motw-store");
        Files.createDirectories(store.resolve("alice/docs"));
        Files.createDirectories(store.resolve("bob/proj/src"));
        Files.write(store.resolve("bob/proj/notes.txt"), NOTES.getBytes(StandardCharsets.UTF_8));
        Files.write(store.resolve(".shares"), Arrays.asList("bob alice rw /proj"));
        return store;
    }

    static boolean isMounted(File mountPoint) throws IOException {
        final String path = mountPoint.getCanonicalPath();
        // The second space-separated field of each /proc/self/mounts line is the mount point,
        // compared against the canonical path so that a symlinked temporary directory still
        // matches.
        return Files.readAllLines(Paths.get("/proc/self/mounts")).stream().anyMatch(l -> l.split(" ")[1].equals(path));
    }
}
