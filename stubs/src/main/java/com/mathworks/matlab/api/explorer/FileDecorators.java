/* Stand-in for the desktop host's file-browser plug-in API: the decorations a provider sets on an entry. */
package com.mathworks.matlab.api.explorer;

public interface FileDecorators {
    void set(CoreFileDecoration decoration, Object value);
}
