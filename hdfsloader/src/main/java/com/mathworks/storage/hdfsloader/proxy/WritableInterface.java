package com.mathworks.storage.hdfsloader.proxy;

/**
 * A Hadoop Writable, as key or value of a sequence file.
 */
public interface WritableInterface {

    Object getRaw();

    /**
     * @return The Writable's class, to give a sequence file writer as key or value class.
     */
    Class<?> getUnderlyingClass();
}
