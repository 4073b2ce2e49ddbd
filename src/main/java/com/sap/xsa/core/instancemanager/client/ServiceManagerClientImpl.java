/*
 * Talks to one container on a Service Manager: every instance URL hangs under
 * serviceManagerUrl/service_instances/<container>, and every request goes through send, which
 * writes the body with the shared GSON and turns error answers into ImClientException. Reads go
 * through read and cached, which keep a CACHE-stamped copy of each instance in a concurrent map
 * keyed by its ID while handing the caller a separate SERVICE_MANAGER-stamped copy. The calls that
 * rename, swap, update, rebind, migrate or delete evict the entries they touch before the request.
 * Long operations end in await, which polls until the status is final, and the callback variants
 * run the blocking calls on a new thread through inBackground.
 */
package com.sap.xsa.core.instancemanager.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The {@link ServiceManagerClient} and {@link MigrationClient} for the managed service instances of one service
 * instance (container) on a Service Manager, spoken to over HTTP with JSON.
 */
public class ServiceManagerClientImpl implements ServiceManagerClient, MigrationClient {

    /**
     * The timeout in seconds of the operations called without one.
     */
    public static final int DEFAULT_TIMEOUT = 300;

    static final String INTERNAL_ERROR = "An internal error occured! For more information see the logs";

    private static final Logger LOGGER = Logger.getLogger(ServiceManagerClientImpl.class.getName());
    /**
     * With the default of 300 seconds, await reads the instance at most about 3000 times, plus the
     * time each request takes.
     */
    private static final long POLL_INTERVAL_MILLIS = 100;

    private final HttpClient http = HttpClient.newHttpClient();
    private final String serviceManagerUrl;
    private final String serviceInstanceId;
    /**
     * Written by the calling threads and by the threads inBackground starts, hence a concurrent
     * map; values are the CACHE-stamped copies made in cached.
     */
    private final Map<String, ManagedServiceInstanceImpl> cache = new ConcurrentHashMap<>();

    public ServiceManagerClientImpl(String serviceManagerUrl, String serviceInstanceId) {
        this.serviceManagerUrl = serviceManagerUrl;
        this.serviceInstanceId = serviceInstanceId;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void clearCache() {
        cache.clear();
    }

    public ManagedServiceInstance getFromInstanceCache(String id) {
        return cache.get(id);
    }

    /**
     * An ImClientException from the version call, such as an unreachable host or an error answer,
     * turns into false.
     */
    public boolean isInstanceManagerAlive() {
        try {
            getInstanceManagerVersion();
            return true;
        } catch (ImClientException e) {
            return false;
        }
    }

    public Version getInstanceManagerVersion() throws ImClientException {
        String json = send("GET", serviceManagerUrl + "/version", null);
        return new VersionImpl(JsonParser.parseString(json).getAsJsonObject().get("version").getAsString());
    }

    public Version getClientLibVersion() throws ImClientException {
        Properties properties = new Properties();
        try (InputStream in = ServiceManagerClientImpl.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new ImClientException(e);
        }
        return new VersionImpl(properties.getProperty("version"));
    }

    public void setDefaultManagedServicePlan(String serviceName, String plan) throws ImClientException {
        // Sent as {"service": ..., "plan": ...}; a plan the Service Manager refuses comes back as
        // an error answer and is thrown by send.
        send("PUT", containerUrl() + "/default_plan", Map.of("service", serviceName, "plan", plan));
    }

    public ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate) throws ImClientException {
        // With forceCacheUpdate false a cache hit answers without any request; otherwise, or on a
        // miss, read fetches and recaches the instance.
        ManagedServiceInstanceImpl instance = forceCacheUpdate ? null : cache.get(id);
        if (instance == null) {
            instance = read(id);
        }
        // Checked on cached copies too, so a failed instance throws its failed message whether it
        // came from the cache or the Service Manager; an unknown ID answers null.
        if (instance != null && instance.getStatus().isFailed()) {
            throw new ImClientOperationException(instance.getFailedMessage());
        }
        return instance;
    }

    public ManagedServiceInstance getManagedInstance(String id) throws ImClientException {
        return getManagedInstance(id, false);
    }

    public ManagedServiceInstance getManagedInstance(String id, GetOptions options) throws ImClientException {
        return withBinding(getManagedInstance(id, options.isForceCacheUpdate()), options);
    }

    public List<ManagedServiceInstance> getManagedInstances() throws ImClientException {
        return getManagedInstances(new GetOptions());
    }

    public List<ManagedServiceInstance> getManagedInstances(GetOptions options) throws ImClientException {
        List<ManagedServiceInstance> instances = new ArrayList<>();
        // Each listed instance replaces its cache entry and is handed back with the
        // SERVICE_MANAGER stamp.
        for (JsonElement json : JsonParser.parseString(send("GET", containerUrl() + "/managed_instances", null)).getAsJsonArray()) {
            instances.add(withBinding(cached(json), options));
        }
        return instances;
    }

    public void renameId(String oldId, String newId) throws ImClientException {
        // Both IDs are evicted before the request, so whatever the outcome the next read of either
        // goes to the Service Manager.
        cache.remove(oldId);
        cache.remove(newId);
        send("POST", instanceUrl(oldId) + "/rename", Map.of("new_id", newId));
    }

    public void swapId(String id, String otherId) throws ImClientException {
        cache.remove(id);
        cache.remove(otherId);
        send("POST", instanceUrl(id) + "/swap", Map.of("other_id", otherId));
    }

    public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions options, int timeout)
            throws ImClientException, ImClientOperationException, ImClientTimeoutException {
        // An instance already in progress is not sent again but waited for; a missing one, or one
        // not in progress such as a failed or succeeded one, gets the PUT.
        ManagedServiceInstanceImpl existing = read(id);
        if (existing == null || !existing.getStatus().isInProgress()) {
            send("PUT", instanceUrl(id), options);
        }
        // The answer of the PUT is ignored; await reads the instance until its status is final and
        // throws for a failed one.
        return await(id, timeout);
    }

    public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions options)
            throws ImClientException, ImClientOperationException {
        // An instance already in the cache or on the Service Manager comes back as it is, without
        // the options applied; a failed one throws here.
        ManagedServiceInstance existing = getManagedInstance(id);
        return existing != null ? existing : createManagedInstance(id, options, DEFAULT_TIMEOUT);
    }

    public ManagedServiceInstance createManagedInstance(String id) throws ImClientException, ImClientOperationException {
        return createManagedInstance(id, new InstanceCreationOptions());
    }

    public void deleteManagedInstance(String id, int timeout)
            throws ImClientException, ImClientOperationException, ImClientTimeoutException {
        // Evicted first so no stale copy survives; await ends once the GET answers 404, which read
        // turns into null.
        cache.remove(id);
        send("DELETE", instanceUrl(id), null);
        await(id, timeout);
    }

    public void deleteManagedInstance(String id) throws ImClientException, ImClientOperationException {
        deleteManagedInstance(id, DEFAULT_TIMEOUT);
    }

    public void deleteBindings(String id, boolean deleteIfBrokerFails) throws ImClientException {
        cache.remove(id);
        send("DELETE", instanceUrl(id) + "/bindings?force=" + deleteIfBrokerFails, null);
    }

    public void createManagedInstance(String id, CreationCallback createCallback, InstanceCreationOptions options,
            int timeout) throws ImClientException {
        inBackground(id, () -> {
            // Only the cache is checked, on the background thread: an ID this client has read
            // before, even a failed one, is reported through onCreationError as already existing.
            if (cache.containsKey(id)) {
                throw new ImClientOperationException("The managed service instance " + id + " already exists");
            }
            // A throw from onCreationSuccess itself is caught by inBackground like any other
            // failure of the task.
            createCallback.onCreationSuccess(createManagedInstance(id, options, timeout));
            return null;
        }, createCallback::onCreationTimeoutExceeded, createCallback::onCreationError);
    }

    public void createManagedInstance(String id, CreationCallback createCallback, InstanceCreationOptions options)
            throws ImClientException {
        createManagedInstance(id, createCallback, options, DEFAULT_TIMEOUT);
    }

    public void createManagedInstance(String id, CreationCallback createCallback) throws ImClientException {
        createManagedInstance(id, createCallback, new InstanceCreationOptions());
    }

    public void deleteManagedInstance(String id, DeletionCallback deletionCallback, int timeout)
            throws ImClientException {
        inBackground(id, () -> {
            deleteManagedInstance(id, timeout);
            deletionCallback.onDeletionSuccess(id);
            return null;
        }, deletionCallback::onDeletionTimeoutExceeded, deletionCallback::onDeletionError);
    }

    public void deleteManagedInstance(String id, DeletionCallback deletionCallback) throws ImClientException {
        deleteManagedInstance(id, deletionCallback, DEFAULT_TIMEOUT);
    }

    public void rebindManagedInstance(String id, RebindOptions rebindOptions) throws ImClientException {
        cache.remove(id);
        cached(JsonParser.parseString(send("POST", instanceUrl(id) + "/rebind", rebindOptions)));
    }

    public void rebindManagedInstance(String id) throws ImClientException {
        rebindManagedInstance(id, new RebindOptions());
    }

    public ManagedServiceInstance migrateManagedInstance(String sourceId, String targetId) throws ImClientException {
        cache.remove(sourceId);
        cache.remove(targetId);
        // The answer is cached under the ID it carries, the target's, so after an in-place
        // migration the source ID holds the new copy.
        return cached(JsonParser.parseString(
                send("POST", instanceUrl(sourceId) + "/migrate", Map.of("target_id", targetId))));
    }

    public ManagedServiceInstance migrateManagedInstance(String sourceId) throws ImClientException {
        return migrateManagedInstance(sourceId, sourceId);
    }

    public void updateManagedInstance(String id, UpdateOptions updateInstanceOptions) throws ImClientException {
        cache.remove(id);
        send("PATCH", instanceUrl(id), updateInstanceOptions);
        // A failed update throws the failed message from await, and one running past 300 seconds
        // throws ImClientTimeoutException.
        await(id, DEFAULT_TIMEOUT);
    }

    public void deleteBinding(String bindingId) throws ImClientException {
        // Every cached instance that lists this binding is evicted, since its binding list goes
        // stale once the binding is gone.
        cache.values().removeIf(
                instance -> instance.getBindings().stream().anyMatch(binding -> bindingId.equals(binding.getId())));
        send("DELETE", containerUrl() + "/bindings/" + bindingId, null);
    }

    /**
     * Creates a binding for an instance that has none, when the options ask for it, and reads the instance again.
     */
    private ManagedServiceInstance withBinding(ManagedServiceInstance instance, GetOptions options)
            throws ImClientException {
        // Left as it is when null, not asked to bind, already bound, or not in a succeeded status,
        // so a call never adds a second binding.
        if (instance == null || !options.isCreateBindingIfMissing() || instance.getBinding() != null
                || !instance.getStatus().isSucceeded()) {
            return instance;
        }
        cache.remove(instance.getId());
        // singletonMap accepts a null value, which Map.of would reject when no binding parameters
        // were set.
        send("POST", instanceUrl(instance.getId()) + "/bindings",
                Collections.singletonMap("parameters", options.getBindingParameters()));
        return read(instance.getId());
    }

    /**
     * Polls the instance until its status is final or it is gone.
     *
     * @return the instance, or null when it is gone
     */
    private ManagedServiceInstanceImpl await(String id, int timeout) throws ImClientException {
        // A timeout of 300 becomes 300000 ms; the long factor keeps the multiplication from
        // overflowing int for large timeouts.
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        ManagedServiceInstanceImpl instance = read(id);
        while (instance != null && instance.getStatus().isInProgress()) {
            // Checked only while still in progress and before sleeping, so an operation that
            // finishes on the last read still returns.
            if (System.currentTimeMillis() > deadline) {
                throw new ImClientTimeoutException("The operation on the managed service instance " + id
                        + " did not finish within " + timeout + " seconds");
            }
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ImClientException(e);
            }
            instance = read(id);
        }
        if (instance != null && instance.getStatus().isFailed()) {
            throw new ImClientOperationException(instance.getFailedMessage());
        }
        return instance;
    }

    /**
     * Reads an instance from the Service Manager and caches it.
     *
     * @return the instance, or null when the Service Manager does not know it
     */
    private ManagedServiceInstanceImpl read(String id) throws ImClientException {
        String json = send("GET", instanceUrl(id), null);
        // send answers null only for a 404 on GET, so the Service Manager does not know this ID;
        // its stale cache entry goes too.
        if (json == null) {
            cache.remove(id);
            return null;
        }
        return cached(JsonParser.parseString(json));
    }

    private ManagedServiceInstanceImpl cached(JsonElement json) {
        // The JSON is parsed twice so the caller and the cache hold separate objects, the caller's
        // stamped SERVICE_MANAGER and the cache's CACHE; the key is the ID in the JSON, not the
        // one asked for.
        ManagedServiceInstanceImpl instance = ManagedServiceInstanceImpl.fromJson(json,
                ManagedServiceInstanceSource.SERVICE_MANAGER);
        cache.put(instance.getId(), ManagedServiceInstanceImpl.fromJson(json, ManagedServiceInstanceSource.CACHE));
        return instance;
    }

    /**
     * Runs a task on a background thread and reports its failure to the callback's hooks.
     */
    private static void inBackground(String id, Callable<Void> task, Consumer<String> onTimeout,
            BiConsumer<String, String> onError) {
        // One new thread per call; the caller returns at once and learns the outcome only through
        // the hooks.
        new Thread(() -> {
            try {
                task.call();
            } catch (ImClientTimeoutException e) {
                // The specific exceptions are caught first: a timeout reports just the ID, an
                // operation failure passes its message as it is.
                onTimeout.accept(id);
            } catch (ImClientOperationException e) {
                onError.accept(id, e.getMessage());
            } catch (Exception e) {
                // Anything else, including a failed request or a runtime error, is logged and
                // reported with INTERNAL_ERROR before its message.
                LOGGER.log(Level.SEVERE, INTERNAL_ERROR, e);
                onError.accept(id, INTERNAL_ERROR + ": " + e.getMessage());
            }
        }).start();
    }

    private String containerUrl() {
        return serviceManagerUrl + "/service_instances/" + serviceInstanceId;
    }

    private String instanceUrl(String id) {
        return containerUrl() + "/managed_instances/" + id;
    }

    /**
     * Sends a request with the body as JSON.
     *
     * @return the answer's body, or null when a GET finds nothing
     * @throws ImClientException when the Service Manager can't be reached or answers with an error
     */
    private String send(String method, String url, Object body) throws ImClientException {
        // Every request says JSON; a null body becomes an empty body, and any other is written
        // with the snake-case GSON, so provisioningParameters goes out as provisioning_parameters.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body == null ? BodyPublishers.noBody()
                        : BodyPublishers.ofString(ManagedServiceInstanceImpl.GSON.toJson(body)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ImClientException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ImClientException(e);
        }
        // Only a GET turns 404 into null; a 404 on PUT, POST, PATCH or DELETE falls through to the
        // error below.
        if (response.statusCode() == 404 && method.equals("GET")) {
            return null;
        }
        // Integer division sorts by class: 204 / 100 is 2 and passes, 409 / 100 is 4 and throws.
        if (response.statusCode() / 100 != 2) {
            // The error body is read as a JSON object; its error field becomes the message, else
            // the status, as in HTTP 409.
            JsonElement error = JsonParser.parseString(response.body()).getAsJsonObject().get("error");
            throw new ImClientException(error == null ? "HTTP " + response.statusCode() : error.getAsString());
        }
        return response.body();
    }

}
