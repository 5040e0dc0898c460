/* Stand-in for the desktop host's file-browser plug-in API: a named section of the context menu. */
package com.mathworks.matlab.api.explorer;

public final class MenuSection {
    private final String fName;

    public MenuSection(String name) {
        fName = name;
    }

    @Override
    public String toString() {
        return fName;
    }
}
