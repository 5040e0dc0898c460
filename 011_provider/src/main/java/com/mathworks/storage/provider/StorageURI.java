package com.mathworks.storage.provider;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Immutable wrapper around an absolute, hierarchical URI with a non-empty path. Equality and hash
 * code delegate to the wrapped URI.
 */
public final class StorageURI {
    private final URI fURI;

    public StorageURI(String uri) throws URISyntaxException {
        this(new URI(uri));
    }

    public StorageURI(URI uri) {
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("URI must be absolute.");
        }

        // An opaque URI such as "mailto:a" also has a null path, so it is rejected here first.
        if (uri.getPath() == null || uri.getPath().isEmpty()) {
            throw new IllegalArgumentException("URI must contain a path.");
        }

        if (uri.isOpaque()) {
            throw new IllegalArgumentException("Opaque URIs are not supported at this time");
        }

        fURI = uri;
    }

    /**
     * Joins through java.io.File, so a parent path "/a" and child "b" give "/a/b". Scheme,
     * authority, query and fragment are copied from the parent. The checks of the URI constructor
     * are not repeated here.
     */
    public StorageURI(StorageURI parentUri, String child) {
        String resolvedPath = fixSeparator((new File(parentUri.getPath(), child)).getPath());

        try {
            fURI = new URI(parentUri.getScheme(), parentUri.getAuthority(), resolvedPath, parentUri.getQuery(),
                parentUri.getFragment());
        } catch (URISyntaxException ex) {
            // Rethrown unchecked so callers need not handle a checked exception.
            throw handleImpossibleURISyntaxException(ex);
        }
    }

    public String getScheme() {
        return fURI.getScheme();
    }

    public String getAuthority() {
        return fURI.getAuthority();
    }

    public String getPath() {
        return fURI.getPath();
    }

    public String getQuery() {
        return fURI.getQuery();
    }

    public String getFragment() {
        return fURI.getFragment();
    }

    /**
     * Root "/" has no parent file, so the whole path "/" is returned. Otherwise the last segment
     * is returned, e.g. "/a/b" gives "b".
     */
    public String getName() {
        File path = new File(getPath());
        return (path.getParentFile() == null) ? fixSeparator(path.getPath()) : path.getName();
    }

    /**
     * False only at the root: "/a" has parent "/".
     */
    public boolean hasParent() {
        File path = new File(getPath());
        return path.getParentFile() != null;
    }

    /**
     * Only the path is replaced, with "/". Query and fragment are kept.
     */
    public StorageURI getRoot() {
        try {
            return new StorageURI(new URI(fURI.getScheme(), fURI.getAuthority(), "/", fURI.getQuery(), fURI.getFragment()));
        } catch(URISyntaxException ex) {
            throw handleImpossibleURISyntaxException(ex);
        }
    }

    public StorageURI getParent() {
        if(!hasParent()) {
            throw new IllegalStateException("URI '" + fURI + "' has no parent.");
        }
        // "/a/b" gives "/a".
        String parentPath = new File(getPath()).getParent();
        parentPath = fixSeparator(parentPath);

        try {
            return new StorageURI(new URI(fURI.getScheme(), fURI.getAuthority(), parentPath, fURI.getQuery(),
                fURI.getFragment()));
        } catch (URISyntaxException ex) {
            throw handleImpossibleURISyntaxException(ex);
        }
    }

    @Override
    public String toString() {
        return fURI.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StorageURI that = (StorageURI) o;

        if (!fURI.equals(that.fURI)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return fURI.hashCode();
    }

    private static String fixSeparator(String str) {
        // URI paths always use "/", whatever the platform's file separator is
        if (!"/".equals(File.separator)) {
            str = str.replace(File.separator, "/");
        }
        return str;
    }

    /**
     * Returns rather than throws, so callers write "throw handle...(ex)" and the compiler sees the
     * branch end. With assertions enabled, an AssertionError is thrown here instead.
     */
    private static ImpossibleURISyntaxException handleImpossibleURISyntaxException(URISyntaxException e) {
        String msg = "Unexpected (and impossible) URISyntaxException when parsing URI: " + e.getInput();
        assert false : msg;
        return new ImpossibleURISyntaxException(msg, e);
    }

    private static class ImpossibleURISyntaxException extends RuntimeException {
        private ImpossibleURISyntaxException(String message, URISyntaxException cause) {
            super(message, cause);
        }
    }
}
