/*
 * Gives each GDS test a fresh temporary directory as the store, with its file URI serving as the
 * client endpoint. It also offers ways to sign in to the store and to move bytes through provider
 * channels. otherClient logs in with a different origin id, so its changes count as coming from
 * elsewhere. write and read close the channel they are given, so callers need a fresh channel for
 * each call.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.client.core.ClientConfiguration;
import com.mathworks.webservices.gds.GDSClientImpl;
import com.mathworks.webservices.gds.core.http.GDSHttpClient;
import com.mathworks.webservices.gds.model.authentication.LoginRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/** A temporary store folder, channel helpers, and a client of another process (other origin id). */
final class StoreFixture {
    final Path fStore;

    StoreFixture() throws IOException {
        // Each fixture gets its own new folder, so tests do not see one another's files.
        fStore = Files.createTempDirectory("gds-store");
    }

    String endpoint() {
        // The folder's file: URI, which the clients use as their endpoint.
        return fStore.toUri().toString();
    }

    /**
     * The argument starts with the user, such as "alice/docs/a.txt".
     */
    Path file(String userAndPath) {
        return fStore.resolve(userAndPath);
    }

    GDSClientFactory tokenFactory(String token) {
        return GDSClientFactories.fromLoginToken(token, "test", "", endpoint());
    }

    GDSClientImpl otherClient(String token) {
        final GDSClientImpl client = new GDSClientImpl(new GDSHttpClient(new ClientConfiguration(), 1024, 1024));
        client.setEndpoint(endpoint());
        client.setOriginId("another-process");
        client.login(new LoginRequest().withToken(token));
        return client;
    }

    static void write(ProviderChannel channel, byte[] content) throws ProviderException {
        final ByteBuffer buffer = ByteBuffer.wrap(content);
        // A single write may take only part of the buffer, so it loops until no bytes remain.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        channel.close();
    }

    static byte[] read(ProviderChannel channel) throws ProviderException {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        final ByteBuffer buffer = ByteBuffer.allocate(100000);
        // Stops at the first read that returns 0 or less, copying the bytes read each round up to
        // position and clearing the buffer for reuse. A 250000-byte file, for example, might
        // arrive as 100000, 100000 and 50000, then end.
        while (channel.read(buffer) > 0) {
            content.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        channel.close();
        return content.toByteArray();
    }
}
