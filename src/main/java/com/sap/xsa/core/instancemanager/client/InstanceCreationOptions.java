package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * Options object for the createManagedInstance operations of {@link InstanceManagerClient}.
 */
public class InstanceCreationOptions {
    /**
     * A service or plan left null means the default service plan of the Service Manager.
     */
    private String service;
    private String plan;
    private Map<String, Object> provisioningParameters;
    private Map<String, Object> bindingParameters;

    /**
     * Gets the name of the service to create the instance of.
     */
    public String getService() {
        return service;
    }

    /**
     * Sets the name of the service to create the instance of.
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * Gets the name of the service plan.
     */
    public String getPlan() {
        return plan;
    }

    /**
     * Sets the name of the service plan.
     */
    public void setPlan(String plan) {
        this.plan = plan;
    }

    /**
     * Gets the parameters to be passed to the service broker for the provisioning.
     */
    public Map<String, Object> getProvisioningParameters() {
        return provisioningParameters;
    }

    /**
     * Sets the parameters to be passed to the service broker for the provisioning.
     */
    public void setProvisioningParameters(Map<String, Object> provisioningParameters) {
        this.provisioningParameters = provisioningParameters;
    }

    /**
     * Gets the parameters to be passed to the service broker for the binding.
     */
    public Map<String, Object> getBindingParameters() {
        return bindingParameters;
    }

    /**
     * Sets the parameters to be passed to the service broker for the binding.
     */
    public void setBindingParameters(Map<String, Object> bindingParameters) {
        this.bindingParameters = bindingParameters;
    }

}
