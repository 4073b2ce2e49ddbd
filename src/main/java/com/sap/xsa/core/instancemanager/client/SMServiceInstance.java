package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * The service instance that the service broker created for a managed service instance, as read from the Service
 * Manager.
 */
public class SMServiceInstance {

    private String id;
    private Map<String, Object> credentials;

    /**
     * Gets the ID of the service instance.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the credentials of the service instance.
     */
    public Map<String, Object> getCredentials() {
        return credentials;
    }

}
