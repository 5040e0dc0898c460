/* Stand-in for the desktop host's dialog: a JDialog that gives the focus target the focus when it opens. */
package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;

public class MJDialog extends JDialog {
    private Component fFocusTarget;

    public MJDialog() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (fFocusTarget != null) {
                    fFocusTarget.requestFocusInWindow();
                }
            }
        });
    }

    public void setFocusTarget(Component target) {
        fFocusTarget = target;
    }
}
