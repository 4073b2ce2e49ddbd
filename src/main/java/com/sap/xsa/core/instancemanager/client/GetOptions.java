package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * Options object for the {@link ServiceManagerClient#getManagedInstance(String, GetOptions)}
 * or {@link ServiceManagerClient#getManagedInstances(GetOptions)} operations.
 */
public class GetOptions {
    /**
     * A new instance has both flags false and bindingParameters null, so an unset options object
     * gives default lookup behaviour.
     */
    private boolean forceCacheUpdate;
    private boolean createBindingIfMissing;
    private Map<String, Object> bindingParameters;

    /**
     * Checks to see if a non-default service binding should be created for the
     * managed instance, if the binding is missing.
     */
    public boolean isCreateBindingIfMissing() {
        return createBindingIfMissing;
    }

    /**
     * Enables the creation of a non-default service binding if there is no binding.
     */
    public void setCreateBindingIfMissing(boolean createBindingIfMissing) {
        this.createBindingIfMissing = createBindingIfMissing;
    }

    /**
     * Checks to see if data should be fetched from the Service Manager,
     * rather than from the instance cache.
     */
    public boolean isForceCacheUpdate() {
        return forceCacheUpdate;
    }

    /**
     * Enables data fetching from the Service Manager, rather than from the
     * instance cache.
     */
    public void setForceCacheUpdate(boolean forceCacheUpdate) {
        this.forceCacheUpdate = forceCacheUpdate;
    }

    /**
     * Gets the parameters to be passed to the service broker.
     */
    public Map<String, Object> getBindingParameters() {
        return bindingParameters;
    }

    /**
     * Sets the parameters to be passed to the service broker. Only applicable if
     * a service binding is also created.
     */
    public void setBindingParameters(Map<String, Object> bindingParameters) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map show
        // through getBindingParameters.
        this.bindingParameters = bindingParameters;
    }

}
