/*
 * Wraps a Hadoop Configuration behind ConfigurationInterface and passes each get, set,
 * deserialization and class-loader call straight to that one object. getRaw hands the object back
 * so other thunks can cast it to Configuration.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.ConfigurationInterface;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;

class ConfigurationThunk implements ConfigurationInterface {
    
    private final Configuration fRaw;
    
    /**
     * Starts from a fresh Hadoop Configuration, which loads Hadoop's default resources.
     */
    ConfigurationThunk() {
        this(new Configuration());
    }
    
    /**
     * Stores the given object without copying it, so set calls here change it for every other
     * holder, such as the FileSystem it came from.
     */
    ConfigurationThunk(final Configuration raw) {
        fRaw = raw;
    }

    @Override
    public String get(final String key) {
        return fRaw.get(key);
    }

    @Override
    public String get(final String key, final String defaultValue) {
        return fRaw.get(key, defaultValue);
    }

    @Override
    public void set(final String key, final String value) {
        fRaw.set(key, value);
    }

    @Override
    public void readFields(final byte[] serializedConfiguration) throws IOException {
        // The buffer reads the whole array from offset zero, and a null array fails with
        // NullPointerException before Hadoop is reached.
        final DataInputBuffer dataInputBuffer = new DataInputBuffer();
        dataInputBuffer.reset(serializedConfiguration, serializedConfiguration.length);
        fRaw.readFields(dataInputBuffer);
    }
    
    @Override
    public void setClassLoader(final ClassLoader classLoader) {
        fRaw.setClassLoader(classLoader);
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }

}
