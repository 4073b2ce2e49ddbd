package com.sap.xsa.core.instancemanager.client;

import java.sql.Connection;
import java.util.Map;

/**
 * Provides access to the database of the managed instance.
 *
 */
public interface ServiceAccess {
	
	/**
	 * 	The access types which are supported by this Service Manager Client Library.
	 */
	public enum ServiceType {
		/**
		 * fromIndex accepts only 0 and 1 and throws for any other index. fromName never throws.
		 */
		JDBC(0, "jdbc", "The managed service instance can be accessed via JDBC."),
		UNKNOWN(1, "unkonwn", "The managed service instance has an unknown type.");

		private final int index;
		private final String name;
		private final String description;

		private ServiceType(final int index, final String name, final String description) {
			this.index = index;
			this.name = name;
			this.description = description;
		}
		
		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Neither constant's name contains the searched text, so this returns true for both JDBC
		 * and UNKNOWN.
		 */
		public boolean isFinal() {
			if (!this.name.contains("in progess"))
				return true;
			else
				return false;
		}

		/**
		 * Unlike OperationStatus.fromName, an unmatched or null name falls back to UNKNOWN instead
		 * of throwing. Callers must therefore test for UNKNOWN rather than catch an exception.
		 */
		public static ServiceType fromName(final String name) {
			for (final ServiceType st : values()) {
				if (stringEqualsIgnoreCase(st.name, name)) {
					return st;
				}
			}
			return ServiceType.UNKNOWN;
		}

		public static ServiceType fromIndex(final int index) {
			for (final ServiceType st : values()) {
				if (st.getIndex() == index) {
					return st;
				}
			}
			throw new IllegalArgumentException("ServiceType has no index" + index);
		}
		
		/**
		 * Returns true if both strings are equal ignoring case or are both null
		 */
		private static boolean stringEqualsIgnoreCase(final String s1, final String s2) {
			// The identity check covers two nulls and the same instance before equalsIgnoreCase is
			// reached.
			if (s1 == s2 || (s1 != null && s2 != null && s1.equalsIgnoreCase(s2))) {
				return true;
			} else {
				return false;
			}
		}

	}
	
	/**
	 * In case the application name is not detectable there is a fallback name
	 */
	final static String APPLICATION_NAME_FALLBACK = "UnknownIMClientLibUsingApp";

	/**
	 * Utility method to obtain the type of instance
	 *
	 * @return {@link ServiceType}
	 */
	ServiceType getServiceType();

	/**
	 * Opens a new database connection to the managed instance with the default connection properties.
	 * Be sure to close the returned connection.
	 *
	 * @return {@link Connection} The {@link java.sql.Connection Connection}
	 *         instance of the associated database.
	 * @throws ImClientException when the connection cannot be opened
	 */	
	Connection getDBConnection() throws ImClientException;

	/**
	 * Opens a new database connection to the managed instance with the specified connection properties.
	 * Be sure to close the returned connection.
	 *
	 * @param properties A JDBC url and a list of connection properties
	 * @return {@link Connection} The {@link java.sql.Connection Connection}
	 *         instance of the associated database.
	 * @throws ImClientException when the connection cannot be opened
	 */
	Connection getDBConnection(final Map<String,String> properties) throws ImClientException;
	
	/**
	 * Opens a new database connection to the managed instance for the given identifier.
	 * Be sure to close the returned connection.
	 *
	 * @param Identifier identifier to access
	 * @return {@link Connection} The {@link java.sql.Connection Connection}
	 *         instance of the associated database.
	 * @throws ImClientException when the connection cannot be opened
	 */	
	Connection getDBConnection(final String Identifier) throws ImClientException;

}
