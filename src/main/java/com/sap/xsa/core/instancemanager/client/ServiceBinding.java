package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * A service binding of a managed service instance, as read from the Service Manager.
 */
public class ServiceBinding {

    private String id;
    private Map<String, Object> credentials;
    private Map<String, Object> parameters;

    /**
     * Gets the ID of the binding.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the credentials of the binding.
     */
    public Map<String, Object> getCredentials() {
        return credentials;
    }

    /**
     * Gets the parameters the binding was created with.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

}
