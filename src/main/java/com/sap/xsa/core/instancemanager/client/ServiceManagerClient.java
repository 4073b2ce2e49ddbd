package com.sap.xsa.core.instancemanager.client;

import java.util.List;

/**
 * The Service Manager Client is a facade for the operations on managed services.
 *
 * They are similar to CCIN operations, allowing a user to create and delete service instances on service managers like
 * Service Manager, which provides the integration with the Service Broker API of the Open Service Broker API. The {@link ManagedServiceInstance}
 * (SMServiceInstance in CCIN) shares common functionality and fields like credentials with the {@link SMServiceInstance}.
 * It also has access to the SMServiceInstance that was created by a service broker.
 *
 * This client is meant to be used by applications to integrate themselves with the Service Manager, which provides the
 * CF Controller integration with the Service Broker API.
 *
 */
public interface ServiceManagerClient extends InstanceManagerClient {


    /**
     * Sets the default service plan for the managed instances managed by the service manager this client is
     * connected to.
     * @param serviceName the service name
     * @param plan the plan name
     * @throws ImClientException in case of any error.
     */
    void setDefaultManagedServicePlan(String serviceName, String plan) throws ImClientException;


    /**
     *
     * @Return the ID of the service instance for which a client has been created
     */
    String getServiceInstanceId();


    /**
     * Implements the Update Service Instance workflow of Cloud Controller
     *
     * @param id the service instance ID of a managed service instance
     * @param updateInstanceOptions the parameters for the update operation
     */
    void updateManagedInstance(String id, UpdateOptions updateInstanceOptions) throws ImClientException;


    /**
     * Gets a managed service instance with the given ID.
     *
     * The other options like {@link GetOptions#setCreateBindingIfMissing(boolean)} and
     * {@link GetOptions#setForceCacheUpdate(boolean)} regulate the way the method works.
     *
     * @param id the ID of the managed service instance to be read
     * @param options grants special information such as credentials from the instance while at the same time shaping the function behavior
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     * @return the managed service instance
     */
    @Override
    ManagedServiceInstance getManagedInstance(String id, GetOptions options) throws ImClientException;


    /**
     * Gets all managed service instances from the Service Manager.
     *
     * If there exist errors during a get operation
     * the status of the managed instance is set to {@link OperationStatus#FAILED}.
     *
     * @param getOptions the options for the get method
     *
     * @throws ImClientException
     *
     * @return List with all {@link ManagedServiceInstance} read from the SM and their status.
     */
    @Override
    List<ManagedServiceInstance> getManagedInstances(GetOptions getOptions) throws ImClientException;

    /**
     * Deletes a service binding based on the given ID.
     *
     * @param bindingId the binding ID
     *
     * @throws ImClientException
     *
     */
    void deleteBinding(String bindingId) throws ImClientException;

}
