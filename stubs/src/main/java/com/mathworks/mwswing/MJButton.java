package com.mathworks.mwswing;

import javax.swing.JButton;

/** Stand-in for the desktop host's button: a plain JButton. */
public class MJButton extends JButton {
    public MJButton(String text) {
        super(text);
    }
}
