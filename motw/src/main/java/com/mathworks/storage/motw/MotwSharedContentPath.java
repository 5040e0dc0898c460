/*
 * Splits a path into components with "/" first and classifies it by depth as root, user name,
 * shared content name, or a deeper relative path. Example: "/u/c/a/b" becomes ["/", "u", "c", "a",
 * "b"], so getUserName is "u", getSharedContentName is "c" and getRelativePath is "/a/b".
 */
package com.mathworks.storage.motw;

import java.io.File;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;

public class MotwSharedContentPath {

    private final String[] fParts;

    public MotwSharedContentPath(final String path) {
        final File f = new File(path);
        File parent = f;
        final Deque<String> parts = new LinkedList<String>();
        int count = 0;
        // Walks from the path up through its parents, pushing each name onto the front, so the
        // deque ends root-first; the root's name is empty, and element 0 is then set to "/".
        do {
            parts.push(parent.getName());
            count++;
            parent = parent.getParentFile();
        } while (parent != null);
        fParts = parts.toArray(new String[count]);
        fParts[0] = "/";
    }

    private MotwSharedContentPath(final String[] parts) {
        fParts = parts;
    }

    public MotwSharedContentPath getParent() {
        // Drops the last component; on the root this leaves nothing, and null is returned.
        final String[] parentParts = Arrays.copyOfRange(fParts, 0, fParts.length - 1);
        if (parentParts.length == 0) {
            return null;
        }
        return new MotwSharedContentPath(parentParts);
    }

    public boolean isRoot() {
        return fParts.length == 1;
    }

    public boolean isUserName() {
        return fParts.length == 2;
    }

    public boolean isSharedContentName() {
        return fParts.length == 3;
    }

    public boolean hasRelativePath() {
        return fParts.length > 3;
    }

    /**
     * Index access throws ArrayIndexOutOfBoundsException on the root; getSharedContentName
     * likewise needs depth three or more.
     */
    public String getUserName() {
        return fParts[1];
    }

    public String getSharedContentName() {
        return fParts[2];
    }

    public String getRelativePath() {
        // With three or fewer components the loop is skipped and "/" is returned.
        final StringBuilder relPath = new StringBuilder("/");
        for (int ii = 3; ii < fParts.length; ii++) {
            relPath.append(fParts[ii]);
            if (ii < fParts.length - 1) {
                relPath.append("/");
            }
        }
        return relPath.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MotwSharedContentPath that = (MotwSharedContentPath) o;

        return Arrays.equals(fParts, that.fParts);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fParts);
    }

    @Override
    public String toString() {
        return "MotwSharedContentPath{" +
            "fParts=" + (fParts == null ? null : Arrays.asList(fParts)) +
            '}';
    }
}
