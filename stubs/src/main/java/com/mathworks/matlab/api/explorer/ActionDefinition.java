/* Stand-in for the desktop host's file-browser plug-in API: an action's id, menu section (none for a toolbar button), label and icon. */
package com.mathworks.matlab.api.explorer;

import javax.swing.Icon;

public class ActionDefinition {
    private final String fId;
    private final MenuSection fSection;
    private final String fLabel;
    private final Icon fIcon;

    public ActionDefinition(String id, MenuSection section, String label, Icon icon) {
        fId = id;
        fSection = section;
        fLabel = label;
        fIcon = icon;
    }

    public ActionDefinition(String id, MenuSection section, String label) {
        this(id, section, label, null);
    }

    public String getId() {
        return fId;
    }

    public MenuSection getSection() {
        return fSection;
    }

    public String getLabel() {
        return fLabel;
    }

    public Icon getIcon() {
        return fIcon;
    }
}
