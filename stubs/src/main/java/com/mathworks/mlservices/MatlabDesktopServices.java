/* Stand-in for the desktop host's services: gives the desktop whose main frame dialogs centre on. */
package com.mathworks.mlservices;

import com.mathworks.widgets.desk.Desktop;

public final class MatlabDesktopServices {
    private static final Desktop DESKTOP = new Desktop();

    public static Desktop getDesktop() {
        return DESKTOP;
    }
}
