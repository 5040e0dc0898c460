/*
 * Exposes a Hadoop FileStatus through FileStatusInterface and answers directory, path and length
 * queries from the one wrapped status, such as those FileSystemThunk.listStatus supplies.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.FileStatusInterface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;

import org.apache.hadoop.fs.FileStatus;

class FileStatusThunk implements FileStatusInterface {

    private final FileStatus fRaw;

    FileStatusThunk(final FileStatus impl) {
        fRaw = impl;
    }

    @Override
    public boolean isDir() {
        return fRaw.isDir();
    }

    @Override
    public PathInterface getPath() {
        // Each call makes a new PathThunk, so compare results by toString or toUri, not by
        // identity.
        return new PathThunk(fRaw.getPath());
    }

    @Override
    public long getLen() {
        return fRaw.getLen();
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }
}
