/* Stand-in for the desktop host's file-browser plug-in API: a provider of toolbar and context-menu actions. */
package com.mathworks.matlab.api.explorer;

public interface ActionProvider {
    boolean isApplicable(FileSystemEntry entry);

    void configureActions(ActionRegistry registry);
}
