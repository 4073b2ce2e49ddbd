/*
 * Parses a dotted version string once into three ints and orders versions by them, major first,
 * then minor, then patch; the three comparison methods all go through compareTo, and toString
 * rebuilds the dotted form.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * A {@link Version} parsed from "major.minor.patch".
 */
public class VersionImpl implements Version {

    private final int major;
    private final int minor;
    private final int patch;

    public VersionImpl(final String version) {
        // split takes a regex, hence the escaped dot; "1.10.2" gives 1, 10 and 2, which compare as
        // numbers, so 1.10.0 is greater than 1.9.0.
        final String[] parts = version.split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);
        patch = Integer.parseInt(parts[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public boolean isGreaterThan(final Version version) {
        return compareTo(version) > 0;
    }

    public boolean isGreaterThanOrEquals(final Version version) {
        return compareTo(version) >= 0;
    }

    public boolean isLessThan(final Version version) {
        return compareTo(version) < 0;
    }

    private int compareTo(final Version version) {
        int result = Integer.compare(major, version.getMajor());
        if (result == 0) {
            result = Integer.compare(minor, version.getMinor());
        }
        if (result == 0) {
            result = Integer.compare(patch, version.getPatch());
        }
        return result;
    }

    @Override
    public String toString() {
        // Leading zeros do not survive parsing: "01.2.3" prints as 1.2.3.
        return major + "." + minor + "." + patch;
    }

}
