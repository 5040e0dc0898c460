/*
 * Static helpers that split a buffer into fixed-size views, copy between buffers without
 * overflowing, and join two byte arrays.
 */
package com.mathworks.storage.gds;

import java.nio.ByteBuffer;

public final class ByteBufferUtils {
    private ByteBufferUtils() {
       
    }
    
    public static ByteBuffer[] scatter(final ByteBuffer bufferToSplit, final int chunkSize) {
        final int bytesRemaining = bufferToSplit.remaining();
        // Example: 10 bytes remaining with chunkSize 4 gives ceil(2.5) = 3 chunks of 4, 4 and 2
        // bytes. With 0 bytes remaining the result is an empty array.
        final int numChunks = (int) Math.ceil((double) bytesRemaining / chunkSize);
        final ByteBuffer[] chunks = new ByteBuffer[numChunks];
        
        for (int i = 0; i < numChunks; ++i) {
            // Each chunk is a slice and shares content with the source, so a change made through a
            // chunk shows in the source.
            chunks[i] = bufferToSplit.slice();
            final int sliceSize = Math.min(chunks[i].remaining(), chunkSize);
            chunks[i].limit(sliceSize);
            // Moves the source past this chunk, so the next slice starts where this one ends. When
            // the loop is done, the source position is at its limit.
            bufferToSplit.position(bufferToSplit.position() + sliceSize);
        }
        
        return chunks;
    }
    
    /**
     * Reads through a duplicate, so src keeps its position and limit. The limit is capped at dst's
     * free space past src's position, so put cannot overflow dst.
     */
    public static void copy(final ByteBuffer src, final ByteBuffer dst) {
        final ByteBuffer source = src.duplicate();
        source.limit(Math.min(source.limit(), source.position() + dst.remaining()));

        dst.put(source);
    }

    public static byte[] concatenate (byte[] array1, byte[] array2) {
        int array1Length = array1.length;
        int array2Length = array2.length;

        // The result holds array1 followed by array2, for example {1,2} and {3} give {1,2,3}.
        byte[] array3 = new byte[array1Length + array2Length];
        System.arraycopy(array1, 0, array3, 0, array1Length);
        System.arraycopy(array2, 0, array3, array1Length, array2Length);

        return array3;
    }
}
