// Stand-in for com.mathworks.hadoop.MxArrayWritable2, the Hadoop Writable that carries the bytes of
// one serialized value through sequence files. The callers make and read the bytes; this class only
// carries them, as Hadoop's BytesWritable does. Its name is written into every sequence file.
package com.mathworks.hadoop;

import org.apache.hadoop.io.BytesWritable;

public class MxArrayWritable2 extends BytesWritable {

    public MxArrayWritable2() {
        super();
    }

    public MxArrayWritable2(final byte[] bytes) {
        super(bytes);
    }
}
