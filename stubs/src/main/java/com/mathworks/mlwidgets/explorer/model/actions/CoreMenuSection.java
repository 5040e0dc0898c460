/* Stand-in for the desktop host's context-menu sections (only the one the plug-in uses). */
package com.mathworks.mlwidgets.explorer.model.actions;

import com.mathworks.matlab.api.explorer.MenuSection;

public enum CoreMenuSection {
    MATLAB_DRIVE;

    private final MenuSection fSection = new MenuSection(name());

    public MenuSection getSection() {
        return fSection;
    }
}
