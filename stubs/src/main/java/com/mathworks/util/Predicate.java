/* Stand-in for the desktop host's predicate interface. */
package com.mathworks.util;

public interface Predicate<T> {
    boolean accept(T t);
}
