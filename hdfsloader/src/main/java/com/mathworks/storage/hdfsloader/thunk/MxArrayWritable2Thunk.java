/*
 * Wraps an MxArrayWritable2, either empty or built from a byte array, as MxArrayWritable2Interface
 * and forwards byte and length reads to it.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.hadoop.MxArrayWritable2;
import com.mathworks.storage.hdfsloader.proxy.MxArrayWritable2Interface;

class MxArrayWritable2Thunk implements MxArrayWritable2Interface {
    private final MxArrayWritable2 fRaw;

    MxArrayWritable2Thunk() {
        fRaw = new MxArrayWritable2();
    }

    MxArrayWritable2Thunk(final byte[] in) {
        fRaw = new MxArrayWritable2(in);
    }

    @Override
    public byte[] getBytes() {
        return fRaw.getBytes();
    }

    @Override
    public int getLength() {
        return fRaw.getLength();
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }

    @Override
    public Class<?> getUnderlyingClass() {
        // Returns the declared class constant rather than fRaw's runtime class, and it can be
        // passed as keyClass or valueClass to newSequenceFileWriter.
        return MxArrayWritable2.class;
    }
}
