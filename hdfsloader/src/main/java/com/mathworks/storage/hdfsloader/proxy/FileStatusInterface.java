package com.mathworks.storage.hdfsloader.proxy;

/**
 * One entry of a file system listing.
 */
public interface FileStatusInterface {

    boolean isDir();

    PathInterface getPath();

    long getLen();

    Object getRaw();
}
