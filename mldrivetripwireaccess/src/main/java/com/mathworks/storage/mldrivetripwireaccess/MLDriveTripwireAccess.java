/*
 * Contract for installing, starting and probing a connector, reading the user's license type and
 * staff status, and reading or writing the tripwire setting.
 */
package com.mathworks.storage.mldrivetripwireaccess;

public interface MLDriveTripwireAccess
{
    public InstallConnectorResult installAndStartConnector(final String dduxString);
    public StartConnectorResult startConnector();
    public DiscoverConnectorResult isConnectorInstalled();
    public boolean isConnectorRunning();
    public int getUserLicenseType();
    public boolean getIsStaff();
    public TripwireSetting getTripwireSetting();
    public void setTripwireSetting(TripwireSetting setting);
}
