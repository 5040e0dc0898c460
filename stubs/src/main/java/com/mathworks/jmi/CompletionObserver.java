/* Stand-in for the desktop host's callback for a finished call into the host language. */
package com.mathworks.jmi;

public interface CompletionObserver {
    void completed(int error, Object message);
}
