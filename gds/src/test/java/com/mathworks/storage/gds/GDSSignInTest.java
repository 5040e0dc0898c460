/*
 * Checks each way a GDSProvider can get a signed-in client. These are a login-token factory, a
 * session-id factory, the SessionId property read by the no-argument constructor, a credentials
 * provider, and a lazy factory that waits for setSessionID. The store keeps each user's data in a
 * folder named after the user, so the folder an operation touches shows who is signed in. Both
 * tests share one store, whose endpoint is published as a system property before any provider is
 * built.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.authentication.CredentialsProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Signing in by login token, session id, credentials provider, and lazily with reset. */
public class GDSSignInTest {
    private static StoreFixture sFixture;

    @BeforeClass
    public static void pointAtStore() throws Exception {
        sFixture = new StoreFixture();
        // read when the factories reading system properties are first loaded
        System.setProperty("com.mathworks.storage.gds.Endpoint", sFixture.endpoint());
    }

    @Test
    public void tokenSessionIdAndCredentialsSignIn() throws Exception {
        final GDSProvider byToken = new GDSProvider(sFixture.tokenFactory("alice"));
        byToken.createFolder(new StorageURI("gds:///fromToken"));
        assertTrue(Files.isDirectory(sFixture.file("alice/fromToken")));

        // Signing in with session id "alice" reaches the same user area as the token, so the
        // folder made by token is visible.
        final GDSProvider bySession = new GDSProvider(
                GDSClientFactories.fromSessionId("alice", "test", "", sFixture.endpoint()));
        assertTrue(bySession.folderExists(new StorageURI("gds:///fromToken")));

        System.setProperty("com.mathworks.storage.gds.SessionId", "alice");
        try {
            // The no-argument constructor takes the session id from the property and the endpoint
            // from the Endpoint property set in pointAtStore.
            assertTrue(new GDSProvider().folderExists(new StorageURI("gds:///fromToken")));
        } finally {
            System.clearProperty("com.mathworks.storage.gds.SessionId");
        }

        final List<String> sessions = new ArrayList<>();
        // The credentials provider supplies token "bob". Bob's area lacks fromToken, and
        // newSession is called once while signing in.
        final GDSProvider byCredentials = new GDSProvider(GDSClientFactories.fromCredentialsProvider(
                new CredentialsProvider() {
                    @Override
                    public String getToken() {
                        return "bob";
                    }

                    @Override
                    public void newSession(String sessionId) {
                        sessions.add(sessionId);
                    }
                }, "test", "", sFixture.endpoint()));
        assertFalse(byCredentials.folderExists(new StorageURI("gds:///fromToken")));
        assertEquals(1, sessions.size());

        try {
            // An empty token fails already inside the constructor with a RuntimeException.
            new GDSProvider(sFixture.tokenFactory(""));
            fail("signed in without a token");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void lazySignInWithSessionIdThenResetAndSignInAgain() throws Exception {
        // A lazy provider tolerates invalidateCache before signing in, but refuses to list until a
        // session id is set.
        final GDSProvider provider = new GDSProvider(new LazyGDSClientFactory("test"));
        provider.invalidateCache(); // nothing cached yet
        try {
            provider.listFolder(new StorageURI("gds:///"));
            fail("listed without a session");
        } catch (PermissionDeniedException expected) {
        }
        provider.setSessionID("carol");
        provider.createFolder(new StorageURI("gds:///first"));
        assertTrue(Files.isDirectory(sFixture.file("carol/first")));

        // reset drops carol's session; after signing in as dave, the root listing is empty and the
        // new folder lands under dave/.
        provider.reset();
        provider.setSessionID("dave");
        assertEquals(0, provider.listFolder(new StorageURI("gds:///")).length);
        provider.createFolder(new StorageURI("gds:///second"));
        assertTrue(Files.isDirectory(sFixture.file("dave/second")));
    }
}
