/*
 * Holds one managed service instance as Gson reads it from the Service Manager's JSON, plus two
 * transient stamps that only fromJson sets: where the copy came from and when it was read. The
 * shared GSON maps snake-case JSON names onto the camel-case fields and also writes the request
 * bodies of the client in this package. Bindings keep the order the JSON lists them in;
 * getBindings never answers null, and getBinding picks the last of them.
 */
package com.sap.xsa.core.instancemanager.client;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

/**
 * A {@link ManagedServiceInstance} as read from the Service Manager's JSON.
 */
public class ManagedServiceInstanceImpl implements ManagedServiceInstance {

    /**
     * Reads and writes the Service Manager's JSON: snake case names, whole numbers kept whole in maps.
     */
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonSerializer<LocalDateTime>) (time, type, context) -> new JsonPrimitive(time.toString()))
            .create();

    /**
     * Filled by field name under the snake-case policy, so failedMessage reads failed_message and
     * bindingCreatedOnTimestamp reads binding_created_on_timestamp; a key absent from the JSON
     * leaves null, or 0 for the long.
     */
    private String id;
    private OperationStatus status;
    private MigrationStatus migrationStatus;
    private String failedMessage;
    private String label;
    private String plan;
    private List<String> tags;
    private Map<String, Object> credentials;
    private List<ServiceBinding> bindings;
    private SMServiceInstance serviceInstance;
    private long bindingCreatedOnTimestamp;
    /**
     * Under LONG_OR_DOUBLE a JSON 3 in these maps reads back as the Long 3, and 2.5 as a Double.
     */
    private Map<String, Object> provisioningParameters;
    private Map<String, Object> bindingParameters;
    /**
     * Transient, so Gson neither reads nor writes these two; fromJson sets them after parsing.
     */
    private transient ManagedServiceInstanceSource source;
    private transient long updatedOnTimestamp;

    /**
     * Reads an instance from the Service Manager's JSON, stamped with the given source and the current time.
     */
    static ManagedServiceInstanceImpl fromJson(JsonElement json, ManagedServiceInstanceSource source) {
        ManagedServiceInstanceImpl instance = GSON.fromJson(json, ManagedServiceInstanceImpl.class);
        instance.source = source;
        instance.updatedOnTimestamp = System.currentTimeMillis();
        return instance;
    }

    public String getId() {
        return id;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public ManagedServiceInstanceSource getSource() {
        return source;
    }

    public long getUpdatedOnTimestamp() {
        return updatedOnTimestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getPlan() {
        return plan;
    }

    public List<String> getTags() {
        return tags;
    }

    public Map<String, Object> getCredentials() {
        return credentials;
    }

    /**
     * The Service Manager lists only the non-default bindings, oldest first.
     */
    public List<ServiceBinding> getBindings() {
        // A JSON without bindings leaves the field null; the empty list stands in so callers can
        // iterate.
        return bindings == null ? List.of() : bindings;
    }

    public ServiceBinding getBinding() {
        // With bindings [a, b] this answers b, the newest by the order above; the empty check goes
        // through getBindings so a null field answers null instead of failing.
        return getBindings().isEmpty() ? null : bindings.get(bindings.size() - 1);
    }

    public SMServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public long getBindingCreatedOnTimestamp() {
        return bindingCreatedOnTimestamp;
    }

    public Map<String, Object> getProvisioningParameters() {
        return provisioningParameters;
    }

    public Map<String, Object> getBindingParameters() {
        return bindingParameters;
    }

}
