/*
 * Outcomes returned by startConnector, including when the connector isn't found.
 */
package com.mathworks.storage.mldrivetripwireaccess;

public enum StartConnectorResult
{
    NOT_FOUND,
    FAILED_TO_START,
    STARTED;
}
