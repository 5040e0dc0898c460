/*
 * Outcomes returned by installAndStartConnector, covering both install and start stages.
 */
package com.mathworks.storage.mldrivetripwireaccess;

public enum InstallConnectorResult
{
    INSTALL_FAILED,
    FAILED_TO_START,
    INSTALLED_AND_STARTED;
}
