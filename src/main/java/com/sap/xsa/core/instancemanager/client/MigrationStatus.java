package com.sap.xsa.core.instancemanager.client;

/**
 * Any managed service instance needs to be migrated to the Service Manager for further interactions.
 * The following status for migration are at hand for administrators to understand the current migration state
 * of a service instance.
 *
 * Migration will occur implicitly whereby the instance stays unchanged.
 *
 */
public enum MigrationStatus {

    /**
     * The instance has not yet been migrated.
     */
    NOT_YET_MIGRATED(0, "not yet migrated",
            "The managed service instance has not yet been migrated into a Service Manager container."),

    /**
     * The instance has been sucessfully migrated into a Service Manager container.
     */
    MIGRATION_SUCCEEDED(1, "migration succeeded",
            "The managed service instance has been sucessfully migrated into a Service Manager container or was initially created in a Service Manager container.");

    private final int index;
    /**
     * This field hides nothing from Enum.name(): getName returns this display text, such as "not
     * yet migrated", while name() still returns the constant name.
     */
    private final String name;
    private final String description;

    private MigrationStatus(int index, String name, String description) {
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
     * Matches the display text ignoring case, not the constant name, so "Migration Succeeded"
     * resolves but "MIGRATION_SUCCEEDED" does not. Null or unknown input throws
     * IllegalArgumentException.
     */
    public static MigrationStatus fromName(String name) {
        for (MigrationStatus ms : MigrationStatus.values()) {
            if (stringEqualsIgnoreCase(ms.name, name)) {
                return ms;
            }
        }
        throw new IllegalArgumentException();
    }

    public static MigrationStatus fromIndex(int index) {
        for (MigrationStatus ms : MigrationStatus.values()) {
            if (ms.getIndex() == index) {
                return ms;
            }
        }
        throw new IllegalArgumentException("MigrationStatus has no index" + index);
    }

    /**
     * Null-safe: two nulls are equal, one null is unequal.
     */
    private static boolean stringEqualsIgnoreCase(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }
        else if ((s1 == null) || (s2 == null)) {
            return false;
        }
        else {
            return s1.equalsIgnoreCase(s2);
        }
    }
}
