package com.mathworks.matlab.api.explorer;

import javax.swing.JComponent;

/** Stand-in for the desktop host's file-browser plug-in API: builds an action's menu component. */
public interface ActionComponentProvider {
    JComponent getComponent(ActionInput input);
}
