/*
 * Declares string key-value reads and writes, loading settings from serialized bytes, and setting
 * a class loader, with getRaw returning the wrapped object untyped.
 */
package com.mathworks.storage.hdfsloader.proxy;

import java.io.IOException;

/**
 * A Hadoop configuration; getRaw() gives the Hadoop object.
 */
public interface ConfigurationInterface {

    String get(String key);

    String get(String key, String defaultValue);

    void set(String key, String value);

    void readFields(byte[] serializedConfiguration) throws IOException;

    void setClassLoader(ClassLoader classLoader);

    Object getRaw();
}
