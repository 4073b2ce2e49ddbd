/*
 * Stand-in for the Service Manager server, which can't be had here. It is not the real server: it speaks the
 * client library's protocol (see ../shared/DESIGN.md), keeps its managed instances in memory per service instance
 * ID and does the service broker's work for real on an H2 TCP server that it starts itself, one H2 database a
 * managed instance. Start it with a port (0 for any); it prints its URL.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServiceManagerStub {

    static final String VERSION = "1.4.2";
    static final Map<String, List<String>> CATALOG = Map.of("h2", List.of("small", "large"));

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    /** The managed instances and default plan of one service instance ID. */
    private static class Container {
        final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
        String service = "h2";
        String plan = "small";
    }

    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService broker = Executors.newSingleThreadScheduledExecutor();
    private final Server database;
    private final HttpServer server;

    public ServiceManagerStub(int port) throws IOException, SQLException {
        database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir",
                Files.createTempDirectory("service-manager-stub").toString()).start();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new ServiceManagerStub(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            Map<String, Object> body = GSON.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            if (body == null) {
                body = Map.of();
            }
            if (path.length == 2 && path[1].equals("version")) {
                answer(exchange, 200, Map.of("version", VERSION));
                return;
            }
            Container container = containers.computeIfAbsent(path[2], sid -> new Container());
            if (path[3].equals("default_plan")) {
                checkCatalog((String) body.get("service"), (String) body.get("plan"));
                container.service = (String) body.get("service");
                container.plan = (String) body.get("plan");
                answer(exchange, 204, null);
                return;
            }
            if (path[3].equals("bindings")) {
                for (Map<String, Object> owner : container.instances.values()) {
                    for (Map<String, Object> binding : bindings(owner)) {
                        if (binding.get("id").equals(path[4])) {
                            unbind(owner, List.of(binding), false);
                            answer(exchange, 204, null);
                            return;
                        }
                    }
                }
                answer(exchange, 404, error("The binding " + path[4] + " does not exist"));
                return;
            }
            if (path.length == 4) {
                answer(exchange, 200, container.instances.values());
                return;
            }
            String id = path[4];
            Map<String, Object> instance = container.instances.get(id);
            if (method.equals("PUT")) {
                if (instance != null) {
                    answer(exchange, 409, error("The managed instance " + id + " already exists"));
                    return;
                }
                Map<String, Object> created = new LinkedHashMap<>();
                created.put("id", id);
                created.put("status", "CREATION_IN_PROGRESS");
                created.put("provisioning_parameters", body.get("provisioning_parameters"));
                created.put("binding_parameters", body.get("binding_parameters"));
                created.put("bindings", new ArrayList<>());
                container.instances.put(id, created);
                answer(exchange, 202, created);
                create(container, created, (String) body.get("service"), (String) body.get("plan"));
                return;
            }
            if (instance == null) {
                answer(exchange, 404, error("The managed instance " + id + " does not exist"));
                return;
            }
            String action = path.length > 5 ? path[5] : "";
            if (action.equals("bindings") && method.equals("POST")) {
                answer(exchange, 201, bind(instance, body.get("parameters")));
            } else if (action.equals("bindings") && method.equals("DELETE")) {
                unbind(instance, bindings(instance), "force=true".equals(exchange.getRequestURI().getQuery()));
                answer(exchange, 204, null);
            } else if (action.equals("rebind")) {
                List<Map<String, Object>> old = List.copyOf(bindings(instance));
                bind(instance, body.get("binding_parameters"));
                Object deletionTime = body.get("deletion_time");
                if (deletionTime == null) {
                    unbind(instance, old, false);
                } else {
                    broker.schedule(() -> {
                        synchronized (this) {
                            unbind(instance, old, true);
                        }
                    }, Duration.between(LocalDateTime.now(), LocalDateTime.parse((String) deletionTime)).toMillis(),
                            TimeUnit.MILLISECONDS);
                }
                answer(exchange, 200, instance);
            } else if (action.equals("rename")) {
                String newId = (String) body.get("new_id");
                if (container.instances.containsKey(newId)) {
                    answer(exchange, 409, error("The managed instance " + newId + " already exists"));
                    return;
                }
                answer(exchange, 200, copy(container, instance, newId));
            } else if (action.equals("swap")) {
                Map<String, Object> other = container.instances.get(body.get("other_id"));
                if (other == null) {
                    answer(exchange, 404, error("The managed instance " + body.get("other_id") + " does not exist"));
                    return;
                }
                Set<String> keys = new HashSet<>(instance.keySet());
                keys.addAll(other.keySet());
                keys.removeAll(Set.of("id", "status", "failed_message"));
                for (String key : keys) {
                    Object value = instance.get(key);
                    instance.put(key, other.get(key));
                    other.put(key, value);
                }
                answer(exchange, 204, null);
            } else if (action.equals("migrate")) {
                container.instances.remove(id);
                Map<String, Object> target = copy(container, instance, (String) body.get("target_id"));
                target.put("migration_status", "MIGRATION_SUCCEEDED");
                answer(exchange, 200, target);
            } else if (!action.isEmpty()) {
                answer(exchange, 404, error("No such route: " + action));
            } else if (method.equals("GET")) {
                answer(exchange, 200, instance);
            } else if (method.equals("PATCH")) {
                instance.put("status", "UPDATE_IN_PROGRESS");
                answer(exchange, 202, instance);
                update(instance, (String) body.get("plan"), body.get("provisioning_parameters"));
            } else if (method.equals("DELETE")) {
                instance.put("status", "DELETION_IN_PROGRESS");
                answer(exchange, 202, instance);
                delete(container, instance);
            } else {
                answer(exchange, 405, error(method + " is not supported here"));
            }
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, error(e.getMessage()));
        } catch (Exception e) {
            answer(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /** Does the broker's work for a new instance: a new database with a generated admin user. */
    private void create(Container container, Map<String, Object> instance, String service, String plan) {
        String label = service == null ? container.service : service;
        String planName = plan == null ? container.plan : plan;
        inBackground(instance, "CREATION_FAILED", () -> {
            checkCatalog(label, planName);
            String database = UUID.randomUUID().toString();
            Map<String, Object> credentials = newCredentials(
                    "jdbc:h2:tcp://localhost:" + this.database.getPort() + "/" + database);
            DriverManager.getConnection((String) credentials.get("url"), (String) credentials.get("user"),
                    (String) credentials.get("password")).close();
            instance.put("label", label);
            instance.put("plan", planName);
            instance.put("tags", List.of("h2", "jdbc"));
            instance.put("credentials", credentials);
            instance.put("service_instance", Map.of("id", database, "credentials", credentials));
            instance.put("binding_created_on_timestamp", System.currentTimeMillis());
            instance.put("migration_status", "MIGRATION_SUCCEEDED");
            instance.put("status", "CREATION_SUCCEEDED");
        });
    }

    private void update(Map<String, Object> instance, String plan, Object provisioningParameters) {
        inBackground(instance, "UPDATE_FAILED", () -> {
            String planName = plan == null ? (String) instance.get("plan") : plan;
            checkCatalog((String) instance.get("label"), planName);
            instance.put("plan", planName);
            if (provisioningParameters != null) {
                instance.put("provisioning_parameters", provisioningParameters);
            }
            instance.remove("failed_message");
            instance.put("status", "UPDATE_SUCCEEDED");
        });
    }

    /** Drops the instance's database, unless another instance still uses it, then removes the record. */
    private void delete(Container container, Map<String, Object> instance) {
        inBackground(instance, "DELETION_FAILED", () -> {
            Object database = instance.get("service_instance");
            boolean shared = container.instances.values().stream()
                    .anyMatch(other -> other != instance && database != null
                            && database.equals(other.get("service_instance")));
            if (database != null && !shared) {
                execute(instance, "DROP ALL OBJECTS DELETE FILES");
            }
            container.instances.remove(instance.get("id"));
        });
    }

    /** Copies the instance's record to the new ID, with the same database. */
    private static Map<String, Object> copy(Container container, Map<String, Object> instance, String newId) {
        Map<String, Object> copy = new LinkedHashMap<>(instance);
        copy.put("id", newId);
        copy.put("bindings", new ArrayList<>(bindings(instance)));
        container.instances.put(newId, copy);
        return copy;
    }

    /** A binding is a new admin user of the instance's database. */
    private static Map<String, Object> bind(Map<String, Object> instance, Object parameters) throws SQLException {
        Map<String, Object> credentials = newCredentials((String) credentials(instance).get("url"));
        execute(instance, "CREATE USER " + credentials.get("user") + " PASSWORD '" + credentials.get("password")
                + "' ADMIN");
        Map<String, Object> binding = new LinkedHashMap<>();
        binding.put("id", UUID.randomUUID().toString());
        binding.put("credentials", credentials);
        binding.put("parameters", parameters);
        bindings(instance).add(binding);
        return binding;
    }

    /**
     * Drops the users of the given bindings and removes their records; with force, also where dropping a user fails.
     */
    private static void unbind(Map<String, Object> instance, List<Map<String, Object>> bindings, boolean force) {
        for (Map<String, Object> binding : List.copyOf(bindings)) {
            try {
                execute(instance, "DROP USER " + credentials(binding).get("user"));
            } catch (SQLException e) {
                if (!force) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            bindings(instance).remove(binding);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bindings(Map<String, Object> instance) {
        return (List<Map<String, Object>>) instance.get("bindings");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> credentials(Map<String, Object> instanceOrBinding) {
        return (Map<String, Object>) instanceOrBinding.get("credentials");
    }

    private static Map<String, Object> newCredentials(String url) {
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("url", url);
        credentials.put("user", "U" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
        credentials.put("password", UUID.randomUUID().toString());
        return credentials;
    }

    /** Runs a statement on the instance's database with its bootstrap credentials. */
    private static void execute(Map<String, Object> instance, String sql) throws SQLException {
        Map<String, Object> credentials = credentials(instance);
        try (Connection connection = DriverManager.getConnection((String) credentials.get("url"),
                (String) credentials.get("user"), (String) credentials.get("password"));
                Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static void checkCatalog(String service, String plan) {
        if (!CATALOG.getOrDefault(service, List.of()).contains(plan)) {
            throw new IllegalArgumentException("The catalog has no service plan " + service + "/" + plan);
        }
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", message);
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the broker's work after the answer, under the same lock as the requests. Work that fails leaves the
     * instance in the failed status with the error as its failed message.
     */
    private void inBackground(Map<String, Object> instance, String failedStatus, Work work) {
        broker.execute(() -> {
            synchronized (this) {
                try {
                    work.run();
                } catch (Exception e) {
                    instance.put("failed_message", e.getMessage());
                    instance.put("status", failedStatus);
                }
            }
        });
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length == 0 ? -1 : json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }
}
