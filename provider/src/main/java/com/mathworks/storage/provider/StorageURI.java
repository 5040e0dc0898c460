package com.mathworks.storage.provider;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Storage URIs are resource locators for hierarchical storage systems.  Storage URIs must be valid URIs
 * and absolute, and this class (wherever possible) carries over most of the validation requirements from
 * the URI class.
 *
 * StorageURIs have the following general syntax: scheme://host/path?query#fragment
 *
 * A trailing slash in the path (other than the root "/") is removed.
 */
public final class StorageURI {

    private final URI fURI;
    private final PathParts fPathParts;

    /**
     * Creates a StorageURI from parsing a string root. This constructor applies the same validation that
     * URI does, and then also enforces that the URI is both (a) absolute and (b) has a path part.
     * @param root the root StorageURI
     */
    public StorageURI(final String root) throws URISyntaxException {
        // Malformed strings fail here with URISyntaxException; structural checks in the delegate
        // throw IllegalArgumentException instead.
        this(new URI(root));
    }

    /**
     * Creates a StorageURI using a URI as input. It's recommended, but not required, that the input URI
     * be canonicalized.
     * @param root the root URI
     */
    public StorageURI(final URI root) {
        if (!root.isAbsolute()) {
            throw new IllegalArgumentException("URI must be absolute.");
        }
        if (root.getPath() == null || root.getPath().isEmpty()) {
            throw new IllegalArgumentException("URI must contain a path.");
        }
        if (root.isOpaque()) {
            throw new IllegalArgumentException("Opaque URIs are not supported at this time");
        }

        final String inputPath = stripOutLastSlash(root.getPath());
        try {
            // Query and fragment carry over unchanged; only the path is normalized.
            fURI = new URI(root.getScheme(),
                           root.getAuthority(),
                           inputPath,
                           root.getQuery(),
                           root.getFragment());
        } catch (URISyntaxException exception) {
            throw handleImpossibleURISyntaxException(exception);
        }

        // Splitting the stripped path means a trailing slash never yields an empty name.
        fPathParts = new PathParts(inputPath);
    }

    /**
     * Creates a StorageURI from a parent and child. There are many checks required to ensure validity of
     * both the parent and child; as such, the precondition to this constructor is that the input parent
     * was created via a call to one of the other two public constructors, and that the child was also
     * "logically" constructed from a URI, save for changes that occur to the path of the input child URI.
     * @param parent the parent of the URI to be created
     * @param child the child of the original, non-canonicalized URI.
     */
    public StorageURI(final StorageURI parent, final String child) {
        // The parent path ends without '/' unless it is the root, so the separator is added only
        // when missing: "/a" + "b/" gives "/a/b", and "/" + "b" gives "/b".
        String parentPath = parent.getPath();
        if (parentPath.charAt(parentPath.length() - 1) != '/') {
            parentPath += '/';
        }
        // The child is not split, so "b/c" becomes the name as a whole, and getParent returns the
        // given parent rather than "/a/b".
        final String inputChildPath = stripOutLastSlash(fixSeparator(child));

        final String resolvedPath = parentPath + inputChildPath;

        try {
            // The new URI inherits the parent's scheme, authority, query and fragment.
            fURI = new URI(parent.getScheme(),
                           parent.getAuthority(),
                           resolvedPath,
                           parent.getQuery(),
                           parent.getFragment());
        } catch (URISyntaxException exception) {
            throw handleImpossibleURISyntaxException(exception);
        }

        fPathParts = new PathParts(parent.getPath(), inputChildPath);
    }

    /**
     * Returns the scheme
     * @return string representing the scheme
     */
    public String getScheme() {
        return fURI.getScheme();
    }

    /**
     * Returns the authority
     * @return string representing the authority
     */
    public String getAuthority() {
        return fURI.getAuthority();
    }

    /**
     * Returns the path
     * @return string representing the path
     */
    public String getPath() {
        return fURI.getPath();
    }

    /**
     * Returns the query
     * @return string representing the query
     */
    public String getQuery() {
        return fURI.getQuery();
    }

    /**
     * Returns the fragment
     * @return string representing the fragment
     */
    public String getFragment() {
        return fURI.getFragment();
    }

    /**
     * Returns the name of this StorageURI (the final component of the path)
     * @return string representing the name
     */
    public String getName() {
        return fPathParts.getName();
    }

    /**
     * Returns if there is a parent to this StorageURI.
     * @return true if there is a parent, otherwise false
     */
    public boolean hasParent() {
        // Only the root has an empty parent, so this is false only for a path of "/".
        return !fPathParts.getParent().isEmpty();
    }

    /**
     * Returns a StorageURI representing the root of this StorageURI
     * @return the root StorageURI
     */
    public StorageURI getRoot() {
        try {
            return new StorageURI(new URI(fURI.getScheme(),
                                          fURI.getAuthority(),
                                          "/",
                                          fURI.getQuery(),
                                          fURI.getFragment()));
        } catch (URISyntaxException exception) {
            throw handleImpossibleURISyntaxException(exception);
        }
    }

    /**
     * Returns a StorageURI that represents the parent of this StorageURI.
     *
     * A caller that wishes to avoid an {@link IllegalStateException} should first invoke {@link #hasParent()}.
     *
     * @return the parent StorageURI
     * @throws IllegalStateException if this StorageURI has no parent
     */
    public StorageURI getParent() {
        if (!hasParent()) {
            throw new IllegalStateException("URI '" + fURI + "' has no parent.");
        }

        // The parent from PathParts may be "/", which stripping leaves intact.
        final String parentPath = stripOutLastSlash(fPathParts.getParent());

        try {
            return new StorageURI(new URI(fURI.getScheme(),
                                          fURI.getAuthority(),
                                          parentPath,
                                          fURI.getQuery(),
                                          fURI.getFragment()));
        } catch (URISyntaxException exception) {
            throw handleImpossibleURISyntaxException(exception);
        }
    }

    @Override
    public String toString() {
        return fURI.toString();
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hash depend only on the URI, so the same URI built by different
        // constructors compares equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StorageURI that = (StorageURI) o;

        if (!fURI.equals(that.fURI)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return fURI.hashCode();
    }

    /**
     * Returns rather than throws, so callers can write "throw handle...(e)" and the compiler sees
     * every final field assigned. With assertions enabled, the assert fails first.
     */
    private static ImpossibleURISyntaxException handleImpossibleURISyntaxException(final URISyntaxException exception) {
        final String msg = "Unexpected (and impossible) URISyntaxException when parsing URI: " + exception.getInput();
        assert (false) : msg;
        return new ImpossibleURISyntaxException(msg, exception);
    }

    private static class ImpossibleURISyntaxException extends RuntimeException {
        private ImpossibleURISyntaxException(final String m, final URISyntaxException e) {
            super(m, e);
        }
    }

    private static String fixSeparator(String str) {
        // URI paths always use "/", whatever the platform's file separator is
        if (!"/".equals(File.separator)) {
            str = str.replace(File.separator, "/");
        }
        return str;
    }

    /**
     * If the input string is not "/", and ends in /, this method returns a copy of the input string with
     * the / stripped away; otherwise, it simply returns the input string.
     * @param path input string that receives processing
     */
    private static String stripOutLastSlash(final String path) {
        // Removes at most one slash: "/a/b/" becomes "/a/b", "/a//" becomes "/a/", and "/" stays
        // unchanged.
        String updatedPath = path;
        final int length = path.length();
        if (length > 1 && path.charAt(length - 1) == '/') {
            updatedPath = path.substring(0, length - 1);
        }
        return updatedPath;
    }

    /**
     * Holds the path before the last '/' as parent and the remainder as name. The root has parent
     * "" and name "/".
     */
    private static class PathParts {
        private String fParent;
        private String fName;

        /**
         * Stores both values as given, with no splitting or normalization.
         */
        private PathParts(final String parent, final String name) {
            this.fParent = parent;
            this.fName = name;
        }

        private PathParts(final String path) {
            pathSplit(path);
        }

        private String getParent() {
            return fParent;
        }

        private String getName() {
            return fName;
        }

        private void pathSplit(final String uriPath) {
            if (uriPath.length() == 1 && uriPath.charAt(0) == '/') {
                // Root case
                this.fParent = "";
                this.fName = uriPath;
                return;
            }

            // "/a/b" gives parent "/a" and name "b". "/a" gives an empty prefix, which becomes "/"
            // below.
            int lastIndex = uriPath.lastIndexOf('/', uriPath.length() - 1);
            fName = uriPath.substring(lastIndex + 1, uriPath.length());
            fParent = uriPath.substring(0, lastIndex);
            if (fParent.isEmpty()) {
                fParent = "/";
            }
        }
    }
}
