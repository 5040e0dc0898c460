package com.mathworks.storage.gds;

import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.GDSClient;

public interface GDSClientFactory {
    /**
     * <p>Gets a {@link GDSClient} and performs a valid login sequence.</p>
     *
     * <p>To retrieve an active session ID from a GDS client, use {@code client.getSessionId()}.</p>
     *
     * @param location the location that will be acted upon
     * @return a {@code GDSClient} which is logged in
     */
    GDSClient makeGDSClientAndLogin(StorageURI location) throws PermissionDeniedException;

    /**
     * The factories in GDSClientFactories and GDSClientFactorySystemProperties treat this as a
     * no-op.
     */
    void setSessionID(String sessionId);
}
