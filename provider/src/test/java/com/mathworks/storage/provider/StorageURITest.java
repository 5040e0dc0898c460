/*
 * Exercises StorageURI's parsing, equality, navigation and validation. The first test checks that
 * one trailing slash is dropped from the path while query and fragment are kept; the second walks
 * from a folder to a child, back to its parent and up to the root, whose parent is an error; the
 * third checks which inputs the URI constructor rejects and how the string constructor reports bad
 * syntax.
 */
package com.mathworks.storage.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URISyntaxException;
import org.junit.Test;

public class StorageURITest {
    @Test
    public void parsesPartsAndStripsOneTrailingSlash() throws Exception {
        // The path "/a/b/" should come back as "/a/b", with "q=1" and "f" parsed apart from it.
        final StorageURI uri = new StorageURI("gds://bucket/a/b/?q=1#f");
        assertEquals("gds", uri.getScheme());
        assertEquals("bucket", uri.getAuthority());
        assertEquals("/a/b", uri.getPath());
        assertEquals("q=1", uri.getQuery());
        assertEquals("f", uri.getFragment());
        assertEquals("b", uri.getName());
        // Equality and hashCode treat the slash-stripped form as the same URI, while a different
        // authority makes it unequal.
        assertEquals(new StorageURI("gds://bucket/a/b?q=1#f"), uri);
        assertEquals(new StorageURI("gds://bucket/a/b?q=1#f").hashCode(), uri.hashCode());
        assertNotEquals(new StorageURI("gds://other/a/b?q=1#f"), uri);
    }

    @Test
    public void navigatesParentChildAndRoot() throws Exception {
        final StorageURI folder = new StorageURI("gds://bucket/a");
        // Resolving "b/" under /a strips the child's trailing slash too, giving /a/b.
        final StorageURI child = new StorageURI(folder, "b/");
        assertEquals(new StorageURI("gds://bucket/a/b"), child);
        assertEquals(folder, child.getParent());
        assertEquals("b", child.getName());

        final StorageURI root = folder.getRoot();
        assertEquals("/", root.getPath());
        // The root's name is "/" rather than an empty string.
        assertEquals("/", root.getName());
        assertFalse(root.hasParent());
        assertTrue(folder.hasParent());
        assertEquals(root, folder.getParent());
        // A child of the root resolves to /x, with no doubled slash.
        assertEquals(new StorageURI("gds://bucket/x"), new StorageURI(root, "x"));
        // getParent on the root throws IllegalStateException instead of returning null, so callers
        // must check hasParent first.
        try {
            root.getParent();
            fail("the root has no parent");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void rejectsRelativeOpaqueAndPathlessURIs() throws Exception {
        // A relative reference, an opaque URI with no hierarchical path, and an authority with an
        // empty path are each refused with IllegalArgumentException.
        for (String text : new String[]{"a/b", "mailto:someone", "gds://bucket"}) {
            try {
                new StorageURI(new URI(text));
                fail(text + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // The unencoded space fails while the text is parsed, so the string constructor throws the
        // checked URISyntaxException rather than IllegalArgumentException.
        try {
            new StorageURI("gds://bucket/a b");
            fail("a malformed URI was accepted");
        } catch (URISyntaxException expected) {
        }
    }
}
