/* Stand-in for the desktop host's panel: a plain JPanel. */
package com.mathworks.mwswing;

import java.awt.LayoutManager;
import javax.swing.JPanel;

public class MJPanel extends JPanel {
    public MJPanel(LayoutManager layout) {
        super(layout);
    }
}
