/* Stand-in for the desktop host's main window: a JFrame that becomes the desktop's main frame. */
package com.mathworks.widgets.desk;

import javax.swing.JFrame;

public class DTFrame extends JFrame {
    public DTFrame(String title) {
        super(title);
        Desktop.sMainFrame = this;
    }
}
