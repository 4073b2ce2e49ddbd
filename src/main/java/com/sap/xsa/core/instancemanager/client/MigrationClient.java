package com.sap.xsa.core.instancemanager.client;

/**
 * The Migration Client is a facade for the operations to migrate managed service instances
 * whereby existing applications are still able to consume bootstrap credentials unmodified.
 *
 * Migration can take longer depending on how many users are using the client's initial service binding.
 *
 * Migration of service instances needs to occur in the beginning before other operations on it can be performed.
 * The client needs to know the IDs to work with the service instances afterwards.
 *
 * This client is meant to be used by administrators who can decide when the migration of a service instance should occur.
 * They can provide a list of these IDs as parameters to be migrated.
 *
 */
public interface MigrationClient extends InstanceManagerClient {

    /**
     * Migrates the given managed service instance residing in a Service Manager container.
     *
     * Migration can take longer depending on how many users are using the client's initial service binding.
     *
     * @param sourceId: the ID of the source Service Manager container.
     *
     * @throws ImClientException
     *
     * @return the migrated instance
     */
    ManagedServiceInstance migrateManagedInstance(String sourceId) throws ImClientException;

}
