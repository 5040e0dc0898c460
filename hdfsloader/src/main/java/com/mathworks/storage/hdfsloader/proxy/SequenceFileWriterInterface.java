package com.mathworks.storage.hdfsloader.proxy;

import java.io.IOException;

/**
 * Writes the records of a Hadoop sequence file.
 */
public interface SequenceFileWriterInterface {

    void append(WritableInterface key, WritableInterface value) throws IOException;

    void sync() throws IOException;

    void close() throws IOException;

    Object getRaw();
}
