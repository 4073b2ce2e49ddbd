/*
 * Tests the client library's status enums and VersionImpl: name and index lookups for
 * OperationStatus, MigrationStatus and ServiceType, the state checks on OperationStatus, and how
 * versions compare and print. Each test method builds all of its inputs itself, so the methods
 * need no shared setup and can run in any order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.ServiceAccess.ServiceType;
import com.sap.xsa.core.instancemanager.client.VersionImpl;

class StatusAndVersionTest {

    @Test
    void lookupsMatchDisplayNamesAndIndexes() {
        // fromName matches the display name, with its space and mixed case, not the constant's own
        // name, which is rejected on the next line.
        assertEquals(OperationStatus.CREATION_FAILED, OperationStatus.fromName("Creation Failed"));
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromName("CREATION_FAILED"));
        // Index 6 resolves while 5 throws, so the valid indexes have gaps and are not simply
        // consecutive positions.
        assertEquals(OperationStatus.UPDATE_FAILED, OperationStatus.fromIndex(6));
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromIndex(5));

        assertEquals(MigrationStatus.MIGRATION_SUCCEEDED, MigrationStatus.fromName("Migration Succeeded"));
        assertThrows(IllegalArgumentException.class, () -> MigrationStatus.fromName("MIGRATION_SUCCEEDED"));
        assertEquals(MigrationStatus.NOT_YET_MIGRATED, MigrationStatus.fromIndex(0));
        assertThrows(IllegalArgumentException.class, () -> MigrationStatus.fromIndex(2));

        // ServiceType differs from the two status enums: an unknown name such as lowercase "odata"
        // falls back to UNKNOWN instead of throwing, but an unknown index still throws.
        assertEquals(ServiceType.JDBC, ServiceType.fromName("JDBC"));
        assertEquals(ServiceType.UNKNOWN, ServiceType.fromName("odata"));
        assertEquals(ServiceType.UNKNOWN, ServiceType.fromIndex(1));
        assertThrows(IllegalArgumentException.class, () -> ServiceType.fromIndex(2));
    }

    @Test
    void operationStatusChecksFollowTheDisplayName() {
        // A status in progress is not final, and a failed deletion counts as final and failed but
        // not succeeded.
        assertTrue(OperationStatus.UPDATE_IN_PROGRESS.isInProgress());
        assertFalse(OperationStatus.UPDATE_IN_PROGRESS.isFinal());
        assertTrue(OperationStatus.DELETION_FAILED.isFailed());
        assertTrue(OperationStatus.DELETION_FAILED.isFinal());
        assertFalse(OperationStatus.DELETION_FAILED.isSucceeded());
        assertTrue(OperationStatus.CREATION_SUCCEEDED.isSucceeded());
        assertFalse(OperationStatus.CREATION_SUCCEEDED.isFailed());
    }

    @Test
    void versionsCompareMajorThenMinorThenPatch() {
        // Parts compare as numbers, not text: minor 10 beats 9, although "1.10.2" sorts before
        // "1.9.30" as a string, and patch 30 is never reached.
        VersionImpl version = new VersionImpl("1.10.2");
        assertTrue(version.isGreaterThan(new VersionImpl("1.9.30")));
        assertTrue(version.isLessThan(new VersionImpl("2.0.0")));
        assertTrue(version.isLessThan(new VersionImpl("1.10.3")));
        // An equal version is not greater but is greater-or-equal, and toString returns the parsed
        // text unchanged.
        assertFalse(version.isGreaterThan(new VersionImpl("1.10.2")));
        assertTrue(version.isGreaterThanOrEquals(new VersionImpl("1.10.2")));
        assertFalse(version.isGreaterThanOrEquals(new VersionImpl("1.11.0")));
        assertEquals("1.10.2", version.toString());
    }
}
