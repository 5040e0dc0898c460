/* Stand-in for the desktop host's file-browser plug-in API: builds an action's menu component. */
package com.mathworks.matlab.api.explorer;

import javax.swing.JComponent;

public interface ActionComponentProvider {
    JComponent getComponent(ActionInput input);
}
