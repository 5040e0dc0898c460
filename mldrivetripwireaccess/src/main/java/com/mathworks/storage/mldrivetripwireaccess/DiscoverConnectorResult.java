/*
 * Three outcomes returned when checking whether the connector is installed.
 */
package com.mathworks.storage.mldrivetripwireaccess;

public enum DiscoverConnectorResult
{
    NOT_FOUND,
    REQUIRES_UPDATE,
    INSTALLED;
}
