package com.sap.xsa.core.instancemanager.client;

/**
 * Where the properties of a {@link ManagedServiceInstance} were fetched from.
 */
public enum ManagedServiceInstanceSource {
    SERVICE_MANAGER, CACHE
}
