/*
 * Declares record-by-record reading into key and value objects the caller supplies, with position
 * queries and sync to reposition; next returns false once the records run out.
 */
package com.mathworks.storage.hdfsloader.proxy;

import java.io.IOException;

/**
 * Reads the records of a Hadoop sequence file.
 */
public interface SequenceFileReaderInterface {

    String getKeyClassName();

    String getValueClassName();

    long getPosition() throws IOException;

    boolean next(WritableInterface key, WritableInterface value) throws IOException;

    void sync(long position) throws IOException;

    void close() throws IOException;

    Object getRaw();
}
