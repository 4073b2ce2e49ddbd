package com.sap.xsa.core.instancemanager.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The service instance that the service broker created for a managed service instance, as read from the Service
 * Manager. Its credentials give access to its database.
 */
public class SMServiceInstance implements ServiceAccess {

    private String id;
    private Map<String, Object> credentials;

    /**
     * Gets the ID of the service instance.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the credentials of the service instance.
     */
    public Map<String, Object> getCredentials() {
        return credentials;
    }

    public ServiceType getServiceType() {
        Object url = credentials.get("url");
        return url instanceof String && ((String) url).startsWith("jdbc:") ? ServiceType.JDBC : ServiceType.UNKNOWN;
    }

    /**
     * Connects as the application named in the environment variable VCAP_APPLICATION, or as
     * {@link #APPLICATION_NAME_FALLBACK}.
     */
    public Connection getDBConnection() throws ImClientException {
        String application = System.getenv("VCAP_APPLICATION");
        JsonElement name = application == null ? null
                : JsonParser.parseString(application).getAsJsonObject().get("application_name");
        return getDBConnection(name == null ? APPLICATION_NAME_FALLBACK : name.getAsString());
    }

    /**
     * Connects with the credentials' url, user and password; a url in the properties replaces the credentials'
     * one, and the other properties are passed as connection properties over the user and password.
     */
    public Connection getDBConnection(final Map<String, String> properties) throws ImClientException {
        Properties info = new Properties();
        info.setProperty("user", (String) credentials.get("user"));
        info.setProperty("password", (String) credentials.get("password"));
        info.putAll(properties);
        String url = (String) info.remove("url");
        try {
            return DriverManager.getConnection(url == null ? (String) credentials.get("url") : url, info);
        } catch (SQLException e) {
            throw new ImClientException(e);
        }
    }

    /**
     * Connects with the identifier as the connection property ApplicationName.
     */
    public Connection getDBConnection(final String Identifier) throws ImClientException {
        return getDBConnection(Collections.singletonMap("ApplicationName", Identifier));
    }

}
