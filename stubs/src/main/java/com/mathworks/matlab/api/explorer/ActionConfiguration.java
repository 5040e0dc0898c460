/* Stand-in for the desktop host's file-browser plug-in API: how a defined action is enabled, run and shown. */
package com.mathworks.matlab.api.explorer;

import com.mathworks.util.Predicate;

public interface ActionConfiguration {
    void setEnabled(Predicate<ActionInput> enabled);

    void setCode(SelectionMode mode, StatusRunnable<ActionInput> code);

    void setVisibleOnContextMenu(Predicate<ActionInput> visible);

    void setMenuComponentProvider(SelectionMode mode, ActionComponentProvider provider);
}
