package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * Options object for the {@link ServiceManagerClient#updateManagedInstance(String, UpdateOptions)} operation.
 */
public class UpdateOptions {
    /**
     * A plan left null keeps the instance's plan.
     */
    private String plan;
    private Map<String, Object> provisioningParameters;

    /**
     * Gets the name of the new service plan.
     */
    public String getPlan() {
        return plan;
    }

    /**
     * Sets the name of the new service plan.
     */
    public void setPlan(String plan) {
        this.plan = plan;
    }

    /**
     * Gets the parameters to be passed to the service broker for the update.
     */
    public Map<String, Object> getProvisioningParameters() {
        return provisioningParameters;
    }

    /**
     * Sets the parameters to be passed to the service broker for the update.
     */
    public void setProvisioningParameters(Map<String, Object> provisioningParameters) {
        this.provisioningParameters = provisioningParameters;
    }

}
