/* Stand-in for the desktop host's file-browser plug-in API: where providers define their actions. */
package com.mathworks.matlab.api.explorer;

public interface ActionRegistry {
    ActionConfiguration defineAction(ActionDefinition definition);
}
