package com.sap.xsa.core.instancemanager.client;

import java.util.List;

/**
 * Base interface with common Instance Manager client operations.
 */
public interface InstanceManagerClient {

    /**
     * Deletes all managed service instances that are currently stored in the cache.
     */
    void clearCache();

    /**
     * Gets the instance with the given ID from the instance cache.
     *
     * @return the instance or null, if no instance with the given ID exists in the cache
     * @param id the ID of the instance
     */
    public ManagedServiceInstance getFromInstanceCache(String id);

    /**
     * Returns the status of the client's connection to the Service Manager.
     * @return true, if Service Manager is available, and false otherwise.
     */
    boolean isInstanceManagerAlive();

    /**
     * Gets the version of Instance Manager.
     * @return the version
     * @throws ImClientException
     */
    Version getInstanceManagerVersion() throws ImClientException;

    /**
     * Gets the version of the client library.
     * @return the version
     * @throws ImClientException
     */
    Version getClientLibVersion() throws ImClientException;

    /**
     * Gets the managed service instance with the given ID.
     *
     * @param id the ID of the managed service instance to read details from
     * @param forceCacheUpdate By default ({@code forceCacheUpdate} is false) the instance manager client uses an
     *            internal cache mechanism to store erroneous managed service instances to avoid request sent to
     *            Service Manager for the same instance every time {@code getManagedInstance} is invoked.
     *
     *            If {@code forceCacheUpdate} is true, then the proxy will try to find the managed service instance in the cache.
     *            If the instance can be found in the cache, instance data is updated by a query sent to the Service manager.
     *
     *            If the instance cannot be found in the cached it will always be fetched from the Service Manager
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException as general exception for signaling generic errors.
     *
     * @return the managed service instance
     */
    ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate) throws ImClientException;
    

    /**
     * Gets a managed service instance with the given ID. The service broker defines whether the current user is
     * allowed to get this instance or not.
     *
     * @param id the ID of the managed service instance to read details from
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException as general exception for signaling generic errors.
     *
     * @return the managed service instance
     */
    ManagedServiceInstance getManagedInstance(String id) throws ImClientException;

    /**
     * Gets a managed service instance with the given ID. The service broker defines whether the current user is
     * allowed to get this instance or not.
     *
     * @param id the ID of the managed service instance to read details from
     * @param options customization for the managed service instance retrieval
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     * @return the managed service instance
     */
    ManagedServiceInstance getManagedInstance(String id, GetOptions options) throws ImClientException;

    /**
     * Gets all managed service instances from the Service Manager.
     *
     * @throws ImClientException
     *
     * @return List<ManagedServiceInstance> with the found instances.
     */
    List<ManagedServiceInstance> getManagedInstances() throws ImClientException;

    /**
     * Gets all managed service instances from the Service Manager.
     *
     * @param options customization for the managed service instance retrieval
     *
     * @throws ImClientException
     *
     * @return List<ManagedServiceInstance> with the found instances.
     */
    List<ManagedServiceInstance> getManagedInstances(GetOptions options) throws ImClientException;

    /**
     * Renames <code>oldId</code> to <code>newId</code> which results in a soft copy. The old instance will keep existing
     * until {@link #deleteManagedInstance(String, int)} is invoked. Keep in mind that the old instance is behind a
     * proxy, while the new instance is not.
     *
     * @param oldId the old ID
     * @param newId the new ID
     *
     * @throws ImClientException
     */
    void renameId(String oldId, String newId) throws ImClientException;

    /**
     * Swaps the two provided managed service instance IDs’ properties except their status and failed message.
     * This will take care of swapping those properties, but not of any related service instances and their bindings.
     *
     * @param id the first ID
     * @param otherId the second ID
     *
     * @throws ImClientException
     */
    void swapId(String id, String otherId) throws ImClientException;

    /**
     * Creates a managed service instance with a default service and plan. The instance will be created synchronously
     * and the operation will timeout after {@code timeout}. If a request with the same ID was issued before, the
     * operation called with a timeout larger than the initial operation call can increase the timeout without causing
     * an error.
     *
     * @param id the ID of the new managed service instance
     * @param options the parameters for the managed service instance
     * @param timeout the timeout in seconds
     *
     * @throws ImClientTimeoutException in case of a timeout
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     * @return the new managed service instance
     */
    ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions options, int timeout)
            throws ImClientException, ImClientOperationException, ImClientTimeoutException;

    /**
     *
     * Creates a managed service instance using the default values for timeout. The instance will be created
     * synchronously and every necessary property set beforehand will be set while the caller waits for the result.
     * If a request with this ID was issued before, {@link #getManagedInstance(String)} will be called and its result
     * is returned.
     *
     * The ID of the new instance should be unique, otherwise the cached found instance will be returned, but all
     * properties (except its service instance name) will be used for the new instance.
     *
     * The service broker creates a service instance for the given service and plan.
     *
     * @param id the ID of the new managed service instance
     * @param options the parameters for the managed service instance
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     * @return the new managed service instance
     */
    ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions options) throws ImClientException, ImClientOperationException;

    /**
     *
     * Creates a managed service instance with a default service and plan using the default values for timeout.
     * The instance will be created synchronously and every necessary property set beforehand will be set while
     * the caller waits for the result. If a request with this ID was issued before, {@link #getManagedInstance(String)}
     * will be called and its result is returned.
     *
     * The ID of the new instance should be unique, otherwise the cached found instance will be returned, but all
     * properties (except its service instance name) will be used for the new instance.
     *
     *
     * @param id the ID of the new managed service instance
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     * @return the new managed service instance
     */
    ManagedServiceInstance createManagedInstance(String id) throws ImClientException, ImClientOperationException;

    /**
     *
     * Deletes a managed service instance. The deletion will be done synchronously and the operation will timeout after
     * {@code timeout}.
     *
     * Since the deletion is based on the given ID, other clients with new IDs will not be able to find it. Keep in mind
     * to set the timeout to an appropriately large value since some services can take a long time to be deleted.
     * If the timeout occurred, the deletion is still continuing. New calls to {@code deleteManagedInstance} will return
     * with an warning message stating that the instance is currently being deleted.
     *
     * @param id the service instance ID
     * @param timeout the timeout to wait in seconds for the deletion
     *
     * @throws ImClientTimeoutException in case of a timeout
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     */
    void deleteManagedInstance(String id, int timeout) throws ImClientException, ImClientOperationException, ImClientTimeoutException;

    /**
     *
     * Deletes a managed service instance. The deletion will be done synchronously using the default timeout value.
     * If a service binding was created together with the service instance then it will be deleted as well.
     *
     * Since the deletion is based on the given ID, other clients with new ID will not be able to find it. Keep in mind
     * to set the timeout to an appropriately large value since some services can take a long time to be deleted.
     * If the timeout occurred, the deletion is still continuing. New calls to {@code deleteManagedInstance} will return
     * with an warning message stating that the instance is currently being deleted.
     *
     * @param id the service instance ID
     *
     * @throws ImClientOperationException in case of an erroneous status such as {@link OperationStatus.Failed}
     * @throws ImClientException
     *
     */
    void deleteManagedInstance(String id) throws ImClientException, ImClientOperationException;

     /**
      *
      * If a service binding was created together with the service instance then it will be deleted as well. However,
      * if multiple bindings exist and they all need to be deleted then use this function. The deletion will be done
      * synchronously, calling the service broker to delete the bindings.
      *
      * Use the {@link #getManagedInstance(String, boolean)} function to get the instance and ensure to force a cache
      *update to get the binding list and their bootstrap credentials.
      *
      * @param id: the service instance ID
      * @param deleteIfBrokerFails: flag to force the object deletion even if the service broker fails.
      *
      * @throws ImClientException
      *
      */
    void deleteBindings(String id, boolean deleteIfBrokerFails) throws ImClientException;

    /**
     *
     * Creates a managed service instance with a default service and plan. The instance will be created asynchronously.
     *
     * The {@link CreationCallback} will be invoked with the resulting service related properties after the instance
     * creation was completed, unless the timeout was exceeded before.
     *
     * The {@link CreationCallback#onCreationError(String, String)} is called, when the service broker API was not
     * able to create the instance for the user. This will be caused by problems with the provided properties,
     * unavailable services or the service broker, which also needs to answer in time.
     *
     * The {@link CreationCallback#onCreationError(String, String)} method will also be called, if there already
     * exists a managed instance with its properties stored locally. The {@link OperationStatus} will equate to
     * {@link OperationStatus#FAILED}, so the user can decide, whether to delete or use the instance.
     *
     * In case of any unexpected exception, the error message begin with:
     * "An internal error occured! For more information see the logs".
     *
     * @param id the ID of the new managed service instance
     * @param createCallback a callback which will be called when the creation is finished
     * @param options the parameters for the managed service instance
     * @param timeout the timeout in seconds
     *
     * @throws ImClientException
     *
     */
    void createManagedInstance(String id, CreationCallback createCallback, InstanceCreationOptions options, int timeout) throws ImClientException;

    /**
     *
     * Creates a managed service instance with a default service and plan. The instance will be created asynchronously
     * and every necessary property set beforehand will be set while the caller waits for the result. Afterwards an
     * instance with its update timestamp and status will be placed into the cache for further use.
     *
     * The service broker creates a service instance for the given service and plan.
     *
     * The {@link CreationCallback} will be invoked with the resulting service related properties after the instance
     * creation was completed, but not before.
     *
     * The {@link CreationCallback#onCreationError(String, String)} is called, when the service broker API was not
     * able to create an instance for the properties. This will be caused by problems with the properties, 
     * unavailable services or the service broker, which also needs to answer in time.
     *
     * The {@link CreationCallback#onCreationError(String, String)} method will also be called, if there already
     * exists a managed instance with its properties stored locally. The {@link OperationStatus} will equate to
     * {@link OperationStatus#FAILED}, so the user can decide, whether to delete or use the instance.
     *
     * @param id the ID of the new managed service instance
     * @param createCallback a callback which will be called when the creation is finished
     * @param options properties for the managed service instance
     *
     * @throws ImClientException
     *
     */
    void createManagedInstance(String id, CreationCallback createCallback, InstanceCreationOptions options) throws ImClientException;

    /**
     *
     * Creates a managed service instance with a default service and plan using the default values for timeout.
     * The instance will be created asynchronously and every necessary property set beforehand will be set while
     * the caller waits for the result. If a request with this ID was issued before, {@link #getManagedInstance(String)}
     * will be called and its result is returned.
     *
     * The ID of the new instance should be unique, otherwise the cached found instance will be returned, but all
     * properties (except its service instance name) will be used for the new instance.
     *
     * The {@link CreationCallback} will be invoked with the resulting service related properties after the instance
     * creation was completed, but not before.
     *
     * The {@link CreationCallback#onCreationError(String, String)} is called, when the service broker API was not
     * able to create an instance for the properties. This will be caused by problems with the properties,
     * unavailable services or the service broker, which also needs to answer in time.
     *
     * The {@link CreationCallback#onCreationError(String, String)} method will also be called, if there already
     * exists a managed instance with its properties stored locally. The {@link OperationStatus} will equate to
     * {@link OperationStatus#FAILED}, so the user can decide, whether to delete or use the instance.
     *
     * @param id the ID of the new managed service instance
     * @param createCallback a callback which will be called when the creation is finished
     *
     * @throws ImClientException
     *
     */
    void createManagedInstance(String id, CreationCallback createCallback) throws ImClientException;


    /**
     *
     * Deletes a managed service instance. The deletion will be done asynchronously and {@link DeletionCallback}
     * will be invoked afterwards.
     *
     * Since the deletion is based on the given ID, other clients with new IDs will not be able to find it.
     * New calls to {@code deleteManagedInstance} will return with an warning message stating that the instance is
     * currently being deleted.
     *
     * @param id the service instance ID
     * @param deletionCallback deletion callback which will be invoked with the returned arguments
     * @param timeout the timeout to wait in seconds for the deletion to fully complete
     *
     * @throws ImClientException
     *
     */
    void deleteManagedInstance(String id, DeletionCallback deletionCallback, int timeout) throws ImClientException;

    /**
     *
     * Deletes a managed service instance. The deletion will be done asynchronously.
     *
     * The deletion will be done asynchronously and {@link DeletionCallback#onDeletionError(String, String)} will be
     * invoked when any exception occurred and {@link DeletionCallback#onDeletionSuccess(String)} when the deletion
     * was successful , using the default timeout value.
     *
     * Since the deletion is based on the given ID, other clients with new ID will not be able to find it.
     * New calls to {@code deleteManagedInstance} will return with an warning message stating that the instance is
     * currently being deleted.
     *
     * @param id the service instance ID
     * @param deletionCallback deletion callback which will be invoked with the returned arguments
     *
     * @throws ImClientException
     *
     */
    void deleteManagedInstance(String id, DeletionCallback deletionCallback) throws ImClientException;

    /**
     *
     * Rebinds a non-default binding of a service instance. The operation will be done synchronously.
     *
     * @param id the service instance ID whose non-default binding needs to be rebound
     * @param rebindOptions customization for the rebind operation
     *
     * @throws ImClientException as a generic error exception
     *
     */
    void rebindManagedInstance(String id, RebindOptions rebindOptions) throws ImClientException;

    /**
     *
     * If there is a service binding already then it will be rebound. The operation will be done synchronously.
     *
     * @param id the service instance ID whose non-default binding needs to be rebound
     *
     * @throws ImClientException as a generic error exception
     *
     */
    void rebindManagedInstance(String id) throws ImClientException;

    /**
     * Migrates a managed service instance.
     *
     * @param sourceId the ID of the source
     * @param targetId the ID of the target
     *
     * @throws ImClientException
     *
     * @return the migrated instance
     */
    ManagedServiceInstance migrateManagedInstance(String sourceId, String targetId) throws ImClientException;

    /**
     * Nested in an interface, so this class is implicitly public and static and needs no client
     * instance to subclass. It is an abstract class rather than an interface so that
     * onCreationTimeoutExceeded can have a do-nothing body: a subclass must implement
     * onCreationSuccess and onCreationError, and a timeout is silently dropped unless it also
     * overrides the timeout hook. A caller that needs to react to a creation that never finishes
     * in time has to override that method, since neither success nor error is said to be reported
     * on timeout. Because it is a class, an implementation cannot extend another class at the same
     * time. Instances are passed to the asynchronous createManagedInstance overloads, and the
     * success hook is documented to run on a background thread, so any state it touches must be
     * safe to share with the thread that started the creation.
     */
    abstract class CreationCallback {
        /**
         * The onCreationSuccess method will be invoked after the creation of a managed service instance by
         * a background thread.
         *
         * @param instance the created managed service instance
         */
        public abstract void onCreationSuccess(ManagedServiceInstance instance);

        /**
         * The onCreationError method will be invoked in case of any Service Broker related errors that happened
         * during the creation process. Internal client errors will be left out and only shown in the logs.
         *
         * @param callerId the ID string provided by the user
         * @param error information about the error in English, which can be forwarded directly to the client
         */
        public abstract void onCreationError(String callerId, String error);

        /**
         * The onCreationTimeoutExceeded method will be invoked in case of a timeout that happened
         * during the creation process with the provided callerId from the user.
         *
         * @param managedServiceInstanceId the ID string provided by the user
         */
        public void onCreationTimeoutExceeded(String managedServiceInstanceId) {
            // ignored
        }
    }

    /**
     * Nested in an interface, so this class is implicitly public and static, like
     * CreationCallback. It is an abstract class so that onDeletionTimeoutExceeded can have a
     * do-nothing body: only onDeletionSuccess and onDeletionError must be implemented, and a
     * timeout is silently dropped unless the timeout hook is overridden too. The deletion is
     * documented to keep running after a timeout, so that hook only reports that waiting stopped,
     * not that the instance is gone or still exists. Because it is a class, an implementation
     * cannot extend another class at the same time. Instances are passed to the asynchronous
     * deleteManagedInstance overloads, and the success hook is documented to run on a background
     * thread, so any state it touches must be safe to share with the caller's thread.
     */
    abstract class DeletionCallback {

        /**
         * The onDeletionSuccess method will be invoked by a background thread after the deletion of the managed
         * service instance has been completed.
         *
         * @param callerId the ID string provided by the user
         */
        public abstract void onDeletionSuccess(String callerId);

        /**
         * The onDeletionError method will be invoked in case of any Service Broker related errors that happened
         * during the deletion process. Internal client errors will be left out and only shown in the logs.
         *
         * @param callerId the ID string provided by the user
         * @param errorMsg information about the error in English, which can be forwarded directly to the client
         */
        public abstract void onDeletionError(String callerId, String errorMsg);

        /**
         * The onDeletionTimeoutExceeded method will be invoked in case of a timeout that happened
         * during the deletion process with the provided callerId from the user.
         *
         * @param managedServiceInstanceId the ID string provided by the user
         */
        public void onDeletionTimeoutExceeded(String managedServiceInstanceId) {
            // ignored
        }
    }

}
