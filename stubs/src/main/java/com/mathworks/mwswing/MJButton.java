/* Stand-in for the desktop host's button: a plain JButton. */
package com.mathworks.mwswing;

import javax.swing.JButton;

public class MJButton extends JButton {
    public MJButton(String text) {
        super(text);
    }
}
