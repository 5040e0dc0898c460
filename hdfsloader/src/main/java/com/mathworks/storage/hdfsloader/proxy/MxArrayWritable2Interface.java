package com.mathworks.storage.hdfsloader.proxy;

/**
 * A Writable carrying the bytes of one serialized value.
 */
public interface MxArrayWritable2Interface extends WritableInterface {

    byte[] getBytes();

    int getLength();
}
