/* Stand-in for the desktop host's file-browser toolbar: buttons are kept, shown and hidden by action id. */
package com.mathworks.mde.explorer;

import java.util.HashMap;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public class ExplorerToolbar extends JToolBar {
    private final Map<String, AbstractButton> fButtons = new HashMap<>();

    public void addButton(String actionId, AbstractButton button) {
        fButtons.put(actionId, button);
        add(button);
    }

    public AbstractButton getButton(String actionId) {
        return fButtons.get(actionId);
    }

    public void setButtonVisibility(String actionId, boolean visible) {
        AbstractButton button = fButtons.get(actionId);
        if (button != null) {
            button.setVisible(visible);
            revalidate();
            repaint();
        }
    }
}
