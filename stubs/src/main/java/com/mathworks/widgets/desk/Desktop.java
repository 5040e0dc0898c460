/* Stand-in for the desktop host's desktop: its main frame is the last DTFrame made (null if none). */
package com.mathworks.widgets.desk;

public class Desktop {
    static volatile DTFrame sMainFrame;

    public DTFrame getMainFrame() {
        return sMainFrame;
    }
}
