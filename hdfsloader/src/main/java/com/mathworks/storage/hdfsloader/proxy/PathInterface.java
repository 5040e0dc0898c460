/*
 * Declares a path that converts to a URI and exposes its wrapped object.
 */
package com.mathworks.storage.hdfsloader.proxy;

import java.net.URI;

/**
 * A Hadoop path.
 */
public interface PathInterface {

    URI toUri();

    Object getRaw();
}
