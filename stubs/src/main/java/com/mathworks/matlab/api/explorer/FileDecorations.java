/* Stand-in for the desktop host's file-browser plug-in API: the decorations an entry already has (none are read). */
package com.mathworks.matlab.api.explorer;

public interface FileDecorations {
}
