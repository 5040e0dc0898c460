/* Stand-in for the desktop host's file-browser plug-in API: an action's code. */
package com.mathworks.matlab.api.explorer;

public interface StatusRunnable<T> {
    Status run(T input);
}
