/* Stand-in for the desktop host's Swing action base class: a plain AbstractAction. */
package com.mathworks.mwswing;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class MJAbstractAction extends AbstractAction {
    public MJAbstractAction(String name) {
        super(name);
    }

    public MJAbstractAction(String name, Icon icon) {
        super(name, icon);
    }
}
