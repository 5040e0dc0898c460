package com.mathworks.mwswing;

import javax.swing.JMenu;

/** Stand-in for the desktop host's menu: a plain JMenu. */
public class MJMenu extends JMenu {
    public MJMenu(String text) {
        super(text);
    }
}
