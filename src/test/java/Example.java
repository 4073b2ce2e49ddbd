/*
 * Walks the client through its main calls against a live Service Manager: checks liveness and
 * versions, creates two instances, one with the default plan and one with options, lists the
 * container, writes and reads a table through the first instance's database, and deletes both. The
 * create and delete calls wait until the Service Manager reports a final status.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClient;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClientImpl;

/**
 * Uses the library against a Service Manager: arguments are its URL and a service instance ID.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ServiceManagerClient client = new ServiceManagerClientImpl(args[0], args[1]);
        System.out.println("Service Manager alive: " + client.isInstanceManagerAlive());
        System.out.println("Service Manager version: " + client.getInstanceManagerVersion());
        System.out.println("Client library version: " + client.getClientLibVersion());

        // Answers an existing first as it is instead of creating it again.
        ManagedServiceInstance first = client.createManagedInstance("first");
        System.out.println("Created " + first.getId() + ": " + first.getStatus() + ", plan " + first.getPlan());
        InstanceCreationOptions options = new InstanceCreationOptions();
        options.setPlan("large");
        // The 2 goes out as a JSON number and comes back in the parameters as the Long 2.
        options.setProvisioningParameters(Map.of("size", 2));
        ManagedServiceInstance second = client.createManagedInstance("second", options);
        System.out.println("Created " + second.getId() + ": " + second.getStatus() + ", plan " + second.getPlan()
                + ", parameters " + second.getProvisioningParameters());

        for (ManagedServiceInstance instance : client.getManagedInstances()) {
            System.out.println("Listed " + instance.getId() + " with database " + instance.getCredentials().get("url"));
        }

        // Connects with the service instance's credentials, naming the connection after
        // VCAP_APPLICATION's application_name or the fallback.
        try (Connection connection = first.getServiceInstance().getDBConnection();
                Statement statement = connection.createStatement()) {
            // Fails if note already exists, as on a rerun that gets back a surviving first.
            statement.execute("CREATE TABLE note (text VARCHAR(40))");
            statement.execute("INSERT INTO note VALUES ('written through the library')");
            ResultSet row = statement.executeQuery("SELECT text FROM note");
            row.next();
            System.out.println("Read back from " + first.getId() + ": " + row.getString(1));
        }

        client.deleteManagedInstance("first");
        client.deleteManagedInstance("second");
        // Counts every instance left in the container, including any the example did not create.
        System.out.println("Deleted both; instances left: " + client.getManagedInstances().size());
    }
}
