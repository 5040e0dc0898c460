/*
 * Declares path-based existence and directory checks, folder creation, listing, and byte streams
 * for reading and writing; every argument and result is a proxy interface or a java.io type.
 */
package com.mathworks.storage.hdfsloader.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Hadoop file system.
 */
public interface FileSystemInterface {

    boolean exists(PathInterface path) throws IOException;

    boolean isDirectory(PathInterface path) throws IOException;

    void mkdirs(PathInterface path) throws IOException;

    FileStatusInterface[] listStatus(PathInterface path) throws IOException;

    InputStream open(PathInterface path) throws IOException;

    OutputStream create(PathInterface path) throws IOException;

    /**
     * Callers hand this configuration back to the loader's sequence file writer and reader
     * factories.
     */
    ConfigurationInterface getConf();

    Object getRaw();
}
