/*
 * Puts a Hadoop FileSystem behind FileSystemInterface. Each path argument is unwrapped with getRaw
 * and cast to a Hadoop Path before the call. Results that are Hadoop types come back wrapped
 * again: file statuses as FileStatusThunk and the configuration as ConfigurationThunk. The streams
 * from open and create are returned as the plain java.io streams that Hadoop gives.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.ConfigurationInterface;
import com.mathworks.storage.hdfsloader.proxy.FileStatusInterface;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

class FileSystemThunk implements FileSystemInterface {

    private final FileSystem fRaw;

    FileSystemThunk(final FileSystem impl) {
        fRaw = impl;
    }

    @Override
    public boolean exists(final PathInterface path) throws IOException {
        // A PathInterface whose getRaw is not a Hadoop Path, as PathThunk's is, fails with
        // ClassCastException here and in every other method that takes a path.
        return fRaw.exists((Path) path.getRaw());
    }

    @Override
    public boolean isDirectory(final PathInterface path) throws IOException {
        return fRaw.isDirectory((Path) path.getRaw());
    }

    @Override
    public void mkdirs(final PathInterface path) throws IOException {
        fRaw.mkdirs((Path) path.getRaw());
    }

    @Override
    public FileStatusInterface[] listStatus(final PathInterface path) throws IOException {
        final FileStatus[] fileStatuses = fRaw.listStatus((Path) path.getRaw());
        // The result keeps Hadoop's length and order, so an empty directory gives an empty array.
        final FileStatusInterface[] out = new FileStatusInterface[fileStatuses.length];

        for (int ii = 0; ii < fileStatuses.length; ii++) {
            out[ii] = new FileStatusThunk(fileStatuses[ii]);
        }

        return out;
    }

    @Override
    public InputStream open(PathInterface path) throws IOException {
        // The caller owns the returned stream and must close it.
        return fRaw.open((Path) path.getRaw());
    }

    @Override
    public OutputStream create(PathInterface path) throws IOException {
        // The caller owns the returned stream and must close it to finish the file.
        return fRaw.create((Path)path.getRaw());
    }

    @Override
    public ConfigurationInterface getConf() {
        // Each call makes a new wrapper around the object getConf returns, without copying it, so
        // set on the result changes that configuration.
        return new ConfigurationThunk(fRaw.getConf());
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }

}
