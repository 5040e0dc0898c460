/*
 * Presents Hadoop's NullWritable, which carries no data, as a WritableInterface for sequence-file
 * keys or values.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.WritableInterface;

import org.apache.hadoop.io.NullWritable;

class NullWritableThunk implements WritableInterface {
    /**
     * NullWritable.get returns Hadoop's shared instance, so every thunk holds the same object.
     */
    private final NullWritable fImpl = NullWritable.get();

    @Override
    public Object getRaw() {
        return fImpl;
    }

    @Override
    public Class<?> getUnderlyingClass() {
        return NullWritable.class;
    }
}
