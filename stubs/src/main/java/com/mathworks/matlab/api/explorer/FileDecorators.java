package com.mathworks.matlab.api.explorer;

/** Stand-in for the desktop host's file-browser plug-in API: the decorations a provider sets on an entry. */
public interface FileDecorators {
    void set(CoreFileDecoration decoration, Object value);
}
