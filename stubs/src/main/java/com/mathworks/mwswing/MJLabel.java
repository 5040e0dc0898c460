/* Stand-in for the desktop host's label: a plain JLabel. */
package com.mathworks.mwswing;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MJLabel extends JLabel {
    public MJLabel(String text) {
        super(text);
    }

    public MJLabel(Icon icon) {
        super(icon);
    }
}
