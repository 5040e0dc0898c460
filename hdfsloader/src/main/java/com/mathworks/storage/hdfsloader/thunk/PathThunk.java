/*
 * Wraps a Hadoop Path behind PathInterface, built from a URI, a string or an existing Path.
 * toString and toUri read the wrapped path, and getRaw hands it to the other thunks.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.PathInterface;

import java.net.URI;

import org.apache.hadoop.fs.Path;

class PathThunk implements PathInterface {

    private final Path fRaw;

    PathThunk(final URI uri) {
        fRaw = new Path(uri);
    }

    PathThunk(final String path) {
        // Hadoop's Path rejects a null or empty string with IllegalArgumentException.
        fRaw = new Path(path);
    }

    PathThunk(final Path impl) {
        fRaw = impl;
    }

    @Override
    public String toString() {
        return fRaw.toString();
    }

    @Override
    public URI toUri() {
        return fRaw.toUri();
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }
}
