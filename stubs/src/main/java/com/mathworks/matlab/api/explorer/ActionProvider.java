package com.mathworks.matlab.api.explorer;

/** Stand-in for the desktop host's file-browser plug-in API: a provider of toolbar and context-menu actions. */
public interface ActionProvider {
    boolean isApplicable(FileSystemEntry entry);

    void configureActions(ActionRegistry registry);
}
