package com.sap.xsa.core.instancemanager.client;

import java.util.List;
import java.util.Map;

/**
 * {@link ManagedServiceInstance} gives access to an {@link SMServiceInstance} together with special functionality
 * related to the instance management. It provides credentials for one service binding only.
 *
 * It can be part of a Service Manager container whereby only the one service binding provided by migration can be
 * accessed. Such instances need to be migrated before more operations are possible.
 *
 * @see MigrationStatus
 */
public interface ManagedServiceInstance {

   /**
    * Gets the ID of Managed Service Instance.
    *
    * @return the service ID
    */
   String getId();

   /**
    * Returns the log information about the status of a service.
    *
    * @see OperationStatus
    *
    * @return Returns operational status of the Service
    */
   OperationStatus getStatus();

   /**
    * Returns the log information about the status of a service migration.
    *
    * @see MigrationStatus
    * @return Returns migration status of the Service instance. <code>null</code> indicates that the instance has not yet been migrated to the Service
    *         Manager.
    */
   MigrationStatus getMigrationStatus();

   /**
    * The source where the properties of this instance were fetched from
    * @see ManagedServiceInstanceSource
    * @return the source
    */
   ManagedServiceInstanceSource getSource();

   /**
    * Returns the unix timestamp at which the cached information about the instance was updated.
    *
    * @return the last update timestamp
    */
   long getUpdatedOnTimestamp();

   /**
    * Returns the label of the Service.
    *
    * @return label of Service
    */
   String getLabel();

   /**
    * Returns the plan of the Service.
    *
    * @return label of plan
    */
   String getPlan();

   /**
    * Returns the service's associated tag list.
    *
    * @return the tag list
    */
   List<String> getTags();

   /**
    * Gets the bootstrap credentials (e.g. project name and service registry URL for XSUAA) of a managed service instance.
    *
    * @return a map holding the bootstrap credentials
    */
   Map<String, Object> getCredentials();

   /**
    * Gets a list of bindings of the service instance. It will <b>not</b> contain the bootstrap credentials.
    *
    * @return the bindings.
    */
   List<ServiceBinding> getBindings();

   /**
    * Gets the binding of the service instance.
    *
    * @return the binding.
    */
   ServiceBinding getBinding();


   /**
    * Gets the service instance of Managed Service Instance.
    *
    * @return the service instance
    */
   SMServiceInstance getServiceInstance();


   /**
    * Error message describing the problem that happened when the last operation was invoked.
    * It is related to the status.
    *
    * @return the error message or <code>null</code>, if there is no error message.
    */
   String getFailedMessage();


   /**
    * Unix timestamp at which initial binding credentials were created.
    *
    * @return timestamp as java milliseconds long.
    */
   long getBindingCreatedOnTimestamp();


   /**
    * Gets the provisioning parameters of a Managed Instance that is used for the upgrade.
    *
    * @return a map holding the provisioning parameters
    */
   Map<String, Object> getProvisioningParameters();


   /**
    * Gets the binding parameters of a Service Binding that is used for the upgrade.
    *
    * @return a map holding the binding parameters
    */
   Map<String, Object> getBindingParameters();
}
