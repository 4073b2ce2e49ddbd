import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstanceSource;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClientImpl;
import com.sap.xsa.core.instancemanager.client.UpdateOptions;
import com.sap.xsa.core.instancemanager.client.VersionImpl;

class ServiceManagerClientImplTest {

    private static ServiceManagerStub stub;
    private ServiceManagerClientImpl client;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ServiceManagerStub(0);
    }

    @BeforeEach
    void newClientOnItsOwnContainer() {
        client = new ServiceManagerClientImpl(stub.url(), UUID.randomUUID().toString());
    }

    /** Records what the asynchronous calls report. */
    private static class Callbacks extends InstanceManagerClient.CreationCallback {
        final CompletableFuture<String> result = new CompletableFuture<>();
        final InstanceManagerClient.DeletionCallback deletion = new InstanceManagerClient.DeletionCallback() {
            public void onDeletionSuccess(String callerId) {
                result.complete("deleted " + callerId);
            }

            public void onDeletionError(String callerId, String errorMsg) {
                result.complete("error " + errorMsg);
            }
        };

        public void onCreationSuccess(ManagedServiceInstance instance) {
            result.complete("created " + instance.getId() + " " + instance.getStatus());
        }

        public void onCreationError(String callerId, String error) {
            result.complete("error " + error);
        }

        String get() throws Exception {
            return result.get(30, TimeUnit.SECONDS);
        }
    }

    private static InstanceCreationOptions plan(String plan) {
        InstanceCreationOptions options = new InstanceCreationOptions();
        options.setPlan(plan);
        return options;
    }

    @Test
    void reportsAliveAndVersions() throws Exception {
        assertTrue(client.isInstanceManagerAlive());
        assertEquals(ServiceManagerStub.VERSION, client.getInstanceManagerVersion().toString());
        assertTrue(client.getClientLibVersion().isGreaterThanOrEquals(new VersionImpl("1.0.0")));
        assertFalse(new ServiceManagerClientImpl("http://localhost:1", "x").isInstanceManagerAlive());
    }

    @Test
    void createsWithTheDefaultPlanOrTheOptionsAndReturnsAnExistingOne() throws Exception {
        ManagedServiceInstance plain = client.createManagedInstance("plain");
        assertEquals(OperationStatus.CREATION_SUCCEEDED, plain.getStatus());
        assertEquals("h2", plain.getLabel());
        assertEquals("small", plain.getPlan());
        assertTrue(((String) plain.getCredentials().get("url")).startsWith("jdbc:h2:tcp://localhost:"));

        InstanceCreationOptions options = plan("large");
        options.setProvisioningParameters(Map.of("size", 3L));
        ManagedServiceInstance large = client.createManagedInstance("large", options);
        assertEquals("large", large.getPlan());
        assertEquals(Map.of("size", 3L), large.getProvisioningParameters());

        assertEquals(plain.getCredentials(), client.createManagedInstance("plain", options).getCredentials());
    }

    @Test
    void defaultPlanMustBeInTheCatalog() throws Exception {
        assertThrows(ImClientException.class, () -> client.setDefaultManagedServicePlan("h2", "huge"));
        client.setDefaultManagedServicePlan("h2", "large");
        assertEquals("large", client.createManagedInstance("default").getPlan());
    }

    @Test
    void creationOutsideTheCatalogFailsAndStaysCached() throws Exception {
        ImClientOperationException failure = assertThrows(ImClientOperationException.class,
                () -> client.createManagedInstance("huge", plan("huge")));
        assertTrue(failure.getMessage().contains("h2/huge"), failure.getMessage());
        assertThrows(ImClientOperationException.class, () -> client.getManagedInstance("huge"));

        Callbacks again = new Callbacks();
        client.createManagedInstance("huge", again);
        assertTrue(again.get().contains("already exists"), again.get());

        Callbacks async = new Callbacks();
        client.createManagedInstance("huge-async", async, plan("huge"));
        assertEquals("error The catalog has no service plan h2/huge", async.get());
    }

    @Test
    void createsAsynchronously() throws Exception {
        Callbacks callbacks = new Callbacks();
        client.createManagedInstance("async", callbacks);
        assertEquals("created async CREATION_SUCCEEDED", callbacks.get());
    }

    @Test
    void readsFromTheCacheUnlessForced() throws Exception {
        client.createManagedInstance("cached");
        assertEquals(ManagedServiceInstanceSource.CACHE, client.getManagedInstance("cached").getSource());
        assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER,
                client.getManagedInstance("cached", true).getSource());
        client.clearCache();
        assertNull(client.getFromInstanceCache("cached"));
        assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, client.getManagedInstance("cached").getSource());
        assertNull(client.getManagedInstance("unknown"));
    }

    @Test
    void listsTheContainersInstances() throws Exception {
        client.createManagedInstance("first");
        client.createManagedInstance("second");
        List<String> ids = client.getManagedInstances().stream().map(ManagedServiceInstance::getId)
                .collect(Collectors.toList());
        assertEquals(List.of("first", "second"), ids);
    }

    @Test
    void updatesThePlan() throws Exception {
        client.createManagedInstance("updated");
        UpdateOptions options = new UpdateOptions();
        options.setPlan("large");
        client.updateManagedInstance("updated", options);
        assertEquals("large", client.getManagedInstance("updated").getPlan());

        options.setPlan("huge");
        assertThrows(ImClientOperationException.class, () -> client.updateManagedInstance("updated", options));
    }

    @Test
    void deletesSynchronouslyAndAsynchronously() throws Exception {
        client.createManagedInstance("sync");
        client.createManagedInstance("async");
        client.deleteManagedInstance("sync");
        assertNull(client.getManagedInstance("sync", true));

        Callbacks callbacks = new Callbacks();
        client.deleteManagedInstance("async", callbacks.deletion);
        assertEquals("deleted async", callbacks.get());
        assertNull(client.getManagedInstance("async", true));
    }
}
