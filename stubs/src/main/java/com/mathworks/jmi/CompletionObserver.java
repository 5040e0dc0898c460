package com.mathworks.jmi;

/** Stand-in for the desktop host's callback for a finished call into the host language. */
public interface CompletionObserver {
    void completed(int error, Object message);
}
