package com.mathworks.util;

/** Stand-in for the desktop host's predicate interface. */
public interface Predicate<T> {
    boolean accept(T t);
}
