/*
 * Runs the client end to end against a ServiceManagerStub that one @BeforeAll starts and all tests
 * share, giving each test a fresh client on a random container ID so instance IDs like "large" can
 * repeat across tests. The expectations encode what the stub offers: an h2 label, the plans small
 * and large but not huge, JDBC credentials pointing at an H2 server, and per-binding database
 * users. Asynchronous calls are checked through Callbacks, whose future keeps the first report;
 * the binding tests connect with a binding's own user and password to see which database users
 * exist.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstanceSource;
import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.ServiceAccess.ServiceType;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClientImpl;
import com.sap.xsa.core.instancemanager.client.UpdateOptions;
import com.sap.xsa.core.instancemanager.client.VersionImpl;

class ServiceManagerClientImplTest {

    private static ServiceManagerStub stub;
    private ServiceManagerClientImpl client;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 is passed to the stub; its url() supplies the address the clients use.
        stub = new ServiceManagerStub(0);
    }

    @BeforeEach
    void newClientOnItsOwnContainer() {
        // A random container per test keeps one test's instances out of another's listings and ID
        // clashes.
        client = new ServiceManagerClientImpl(stub.url(), UUID.randomUUID().toString());
    }

    /** Records what the asynchronous calls report. */
    private static class Callbacks extends InstanceManagerClient.CreationCallback {
        /**
         * Completed once; a later report from any hook is ignored, so get() shows the first one.
         */
        final CompletableFuture<String> result = new CompletableFuture<>();
        /**
         * Deletion hooks complete the same future, so one Callbacks object serves either kind of
         * call.
         */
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
            // Waits up to 30 seconds for the background thread to report, then fails with a
            // TimeoutException.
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
        // Nothing is expected to listen on port 1, so the version request fails and alive answers
        // false.
        assertFalse(new ServiceManagerClientImpl("http://localhost:1", "x").isInstanceManagerAlive());
    }

    @Test
    void createsWithTheDefaultPlanOrTheOptionsAndReturnsAnExistingOne() throws Exception {
        ManagedServiceInstance plain = client.createManagedInstance("plain");
        assertEquals(OperationStatus.CREATION_SUCCEEDED, plain.getStatus());
        assertEquals("h2", plain.getLabel());
        // small is the default plan before any setDefaultManagedServicePlan.
        assertEquals("small", plain.getPlan());
        assertTrue(((String) plain.getCredentials().get("url")).startsWith("jdbc:h2:tcp://localhost:"));

        InstanceCreationOptions options = plan("large");
        // 3L, not 3: the parameters come back through GSON's LONG_OR_DOUBLE, and Map.equals would
        // not match an Integer against a Long.
        options.setProvisioningParameters(Map.of("size", 3L));
        ManagedServiceInstance large = client.createManagedInstance("large", options);
        assertEquals("large", large.getPlan());
        assertEquals(Map.of("size", 3L), large.getProvisioningParameters());

        // Creating an existing ID returns it unchanged, options ignored, hence plain's own
        // credentials.
        assertEquals(plain.getCredentials(), client.createManagedInstance("plain", options).getCredentials());
    }

    @Test
    void defaultPlanMustBeInTheCatalog() throws Exception {
        // huge is not in the catalog, so the Service Manager refuses it as a default; large then
        // applies to a creation without a plan.
        assertThrows(ImClientException.class, () -> client.setDefaultManagedServicePlan("h2", "huge"));
        client.setDefaultManagedServicePlan("h2", "large");
        assertEquals("large", client.createManagedInstance("default").getPlan());
    }

    @Test
    void creationOutsideTheCatalogFailsAndStaysCached() throws Exception {
        ImClientOperationException failure = assertThrows(ImClientOperationException.class,
                () -> client.createManagedInstance("huge", plan("huge")));
        // The message is the instance's failed message, naming the service and plan.
        assertTrue(failure.getMessage().contains("h2/huge"), failure.getMessage());
        // The failed instance stays cached and still throws on a plain get.
        assertThrows(ImClientOperationException.class, () -> client.getManagedInstance("huge"));

        Callbacks again = new Callbacks();
        // huge is in this client's cache, so the background check reports it as existing without a
        // request.
        client.createManagedInstance("huge", again);
        assertTrue(again.get().contains("already exists"), again.get());

        Callbacks async = new Callbacks();
        client.createManagedInstance("huge-async", async, plan("huge"));
        // A fresh ID fails on the Service Manager instead, and the hook gets the failed message
        // after the "error " prefix.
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
        // After creation the cache holds a copy, so a plain get answers from it; forcing goes to
        // the Service Manager.
        assertEquals(ManagedServiceInstanceSource.CACHE, client.getManagedInstance("cached").getSource());
        assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER,
                client.getManagedInstance("cached", true).getSource());
        client.clearCache();
        assertNull(client.getFromInstanceCache("cached"));
        // With the cache cleared a plain get has to read again.
        assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, client.getManagedInstance("cached").getSource());
        // An ID the stub does not know answers 404, which becomes null.
        assertNull(client.getManagedInstance("unknown"));
    }

    @Test
    void listsTheContainersInstances() throws Exception {
        client.createManagedInstance("first");
        client.createManagedInstance("second");
        List<String> ids = client.getManagedInstances().stream().map(ManagedServiceInstance::getId)
                .collect(Collectors.toList());
        // The list keeps creation order, as the stub answers it.
        assertEquals(List.of("first", "second"), ids);
    }

    @Test
    void updatesThePlan() throws Exception {
        client.createManagedInstance("updated");
        UpdateOptions options = new UpdateOptions();
        options.setPlan("large");
        client.updateManagedInstance("updated", options);
        // updateManagedInstance ends with await, whose reads recache the updated plan for this
        // plain get.
        assertEquals("large", client.getManagedInstance("updated").getPlan());

        options.setPlan("huge");
        // The update to huge fails on the Service Manager, so await throws the operation
        // exception.
        assertThrows(ImClientOperationException.class, () -> client.updateManagedInstance("updated", options));
    }

    @Test
    void deletesSynchronouslyAndAsynchronously() throws Exception {
        client.createManagedInstance("sync");
        client.createManagedInstance("async");
        client.deleteManagedInstance("sync");
        // Forced, since delete evicted the cache; the Service Manager answers 404, hence null.
        assertNull(client.getManagedInstance("sync", true));

        Callbacks callbacks = new Callbacks();
        client.deleteManagedInstance("async", callbacks.deletion);
        // The deletion hook reports only after the background thread waited the instance away.
        assertEquals("deleted async", callbacks.get());
        assertNull(client.getManagedInstance("async", true));
    }

    private ManagedServiceInstance withBinding(String id) throws Exception {
        client.createManagedInstance(id);
        GetOptions options = new GetOptions();
        // Asks get to create a binding when the instance has none, with role reader as its
        // parameters.
        options.setCreateBindingIfMissing(true);
        options.setBindingParameters(Map.of("role", "reader"));
        return client.getManagedInstance(id, options);
    }

    /** Connects to the instance's database with the binding's credentials and answers the current user. */
    private static String connectAs(ManagedServiceInstance instance, ServiceBinding binding) throws Exception {
        // Only user and password are passed, so the instance's url is kept and these two replace
        // the instance's own user and password in getDBConnection.
        Map<String, String> credentials = Map.of("user", (String) binding.getCredentials().get("user"), "password",
                (String) binding.getCredentials().get("password"));
        try (Connection connection = instance.getServiceInstance().getDBConnection(credentials);
                ResultSet user = connection.createStatement().executeQuery("SELECT CURRENT_USER")) {
            user.next();
            return user.getString(1);
        }
    }

    @Test
    void opensTheInstancesDatabase() throws Exception {
        ManagedServiceInstance instance = client.createManagedInstance("database");
        assertEquals(ServiceType.JDBC, instance.getServiceInstance().getServiceType());
        try (Connection connection = instance.getServiceInstance().getDBConnection();
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE greeting (text VARCHAR(20))");
            statement.execute("INSERT INTO greeting VALUES ('hello')");
            ResultSet row = statement.executeQuery("SELECT text FROM greeting");
            assertTrue(row.next());
            assertEquals("hello", row.getString(1));
        }
    }

    @Test
    void createsAMissingBindingWhoseUserGoesWithIt() throws Exception {
        ManagedServiceInstance instance = withBinding("bound");
        ServiceBinding binding = instance.getBinding();
        assertEquals(Map.of("role", "reader"), binding.getParameters());
        // The database reports the binding's user as the current one, so the binding has its own
        // user.
        assertEquals(binding.getCredentials().get("user"), connectAs(instance, binding));
        // A second call finds the binding and adds none.
        assertEquals(1, withBinding("bound").getBindings().size());

        client.deleteBinding(binding.getId());
        // Deleting the binding drops its user, so the connection fails and getDBConnection wraps
        // the SQLException.
        assertThrows(ImClientException.class, () -> connectAs(instance, binding));
        // deleteBinding evicted the cached instance, so this read sees no binding left.
        assertNull(client.getManagedInstance("bound").getBinding());
        // A second deletion of the same binding gets an error answer.
        assertThrows(ImClientException.class, () -> client.deleteBinding(binding.getId()));
    }

    @Test
    void rebindsWithANewUserAndDropsTheOldOne() throws Exception {
        ManagedServiceInstance instance = withBinding("rebound");
        ServiceBinding old = instance.getBinding();
        client.rebindManagedInstance("rebound");
        ServiceBinding binding = client.getManagedInstance("rebound").getBinding();
        // Rebinding makes a new binding with a new ID and user, and the old user can no longer
        // connect.
        assertFalse(binding.getId().equals(old.getId()));
        assertEquals(binding.getCredentials().get("user"), connectAs(instance, binding));
        assertThrows(ImClientException.class, () -> connectAs(instance, old));
    }

    @Test
    void deletesAllBindings() throws Exception {
        withBinding("unbound");
        // A deletion time an hour away keeps the old binding for now, so the instance lists two.
        client.rebindManagedInstance("unbound", new RebindOptions().setDeletionTime(LocalDateTime.now().plusHours(1)));
        assertEquals(2, client.getManagedInstance("unbound").getBindings().size());
        client.deleteBindings("unbound", false);
        // Afterwards getBindings answers an empty list.
        assertEquals(List.of(), client.getManagedInstance("unbound").getBindings());
    }

    @Test
    void renamesAsASoftCopyThatOutlivesTheOldId() throws Exception {
        ManagedServiceInstance old = client.createManagedInstance("old");
        client.createManagedInstance("taken");
        // The new ID gets the same credentials while the old ID still answers with them.
        client.renameId("old", "new");
        assertEquals(old.getCredentials(), client.getManagedInstance("new").getCredentials());
        assertEquals(old.getCredentials(), client.getManagedInstance("old").getCredentials());
        // Renaming onto an ID already in use is refused.
        assertThrows(ImClientException.class, () -> client.renameId("old", "taken"));

        try (Connection connection = old.getServiceInstance().getDBConnection()) {
            connection.createStatement().execute("CREATE TABLE survivor (id INT)");
        }
        client.deleteManagedInstance("old");
        try (Connection connection = client.getManagedInstance("new").getServiceInstance().getDBConnection()) {
            // The query succeeds, so the table made through old survived its deletion; next() is
            // false only because it has no rows.
            assertFalse(connection.createStatement().executeQuery("SELECT id FROM survivor").next());
        }
    }

    @Test
    void swapsAllButIdsAndStatuses() throws Exception {
        ManagedServiceInstance small = client.createManagedInstance("small");
        ManagedServiceInstance large = client.createManagedInstance("large");
        UpdateOptions options = new UpdateOptions();
        options.setPlan("large");
        // After the update large holds plan large and status UPDATE_SUCCEEDED.
        client.updateManagedInstance("large", options);

        client.swapId("small", "large");
        ManagedServiceInstance swappedSmall = client.getManagedInstance("small");
        ManagedServiceInstance swappedLarge = client.getManagedInstance("large");
        // Plans and credentials trade places while each ID keeps its own status.
        assertEquals("large", swappedSmall.getPlan());
        assertEquals("small", swappedLarge.getPlan());
        assertEquals(large.getCredentials(), swappedSmall.getCredentials());
        assertEquals(small.getCredentials(), swappedLarge.getCredentials());
        assertEquals(OperationStatus.CREATION_SUCCEEDED, swappedSmall.getStatus());
        assertEquals(OperationStatus.UPDATE_SUCCEEDED, swappedLarge.getStatus());
    }

    @Test
    void migratesToTheTargetOrInPlace() throws Exception {
        ManagedServiceInstance source = client.createManagedInstance("source");
        // The target gets the source's credentials and a finished migration status, and the source
        // ID is gone.
        ManagedServiceInstance target = client.migrateManagedInstance("source", "target");
        assertEquals("target", target.getId());
        assertEquals(MigrationStatus.MIGRATION_SUCCEEDED, target.getMigrationStatus());
        assertEquals(source.getCredentials(), target.getCredentials());
        assertNull(client.getManagedInstance("source"));

        // Migrating in place keeps the ID.
        assertEquals("target", client.migrateManagedInstance("target").getId());
        // The source no longer exists, so the migration gets an error answer.
        assertThrows(ImClientException.class, () -> client.migrateManagedInstance("source"));
    }
}
