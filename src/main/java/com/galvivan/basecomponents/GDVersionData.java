/*
 * Holds the version string and its build date or code, classifies how a previous version differs
 * from the current one, and formats both for display. maxAllowedDateForVersion is public and
 * mutable, so other code sets it after construction.
 */
package com.galvivan.basecomponents;

import java.util.Calendar;

/**
 * The application version ("major.minor.patch"), its build date or code, and the last date this
 * version may be used (null when there is none).
 */
public class GDVersionData {
    public enum GDVersionChangeType {
        none,
        major,
        minor,
        patch
    }

    public final String currentVersion;
    private final String versionDate;
    public Calendar maxAllowedDateForVersion = null;

    public GDVersionData(String version, String versionDate) {
        currentVersion = version;
        this.versionDate = versionDate;
    }

    /**
     * Compares the dot-separated parts of the versions: a different first part is a major change,
     * a different second part a minor one, and any other difference a patch.
     */
    public GDVersionChangeType getChangeType(String previousVersion) {
        // A null previousVersion gets past equals and then throws at split, so callers must pass a
        // version.
        if (currentVersion.equals(previousVersion))
            return GDVersionChangeType.none;
        String[] current = currentVersion.split("\\.");
        String[] previous = previousVersion.split("\\.");
        // Parts compare as strings, not numbers: "2.01" against "2.1" is a minor change. A missing
        // part reads as "", so "2" against "2.0" is minor too.
        if (!part(current, 0).equals(part(previous, 0)))
            return GDVersionChangeType.major;
        if (!part(current, 1).equals(part(previous, 1)))
            return GDVersionChangeType.minor;
        // Any other difference, such as a different third part or an extra fourth part, counts as
        // a patch.
        return GDVersionChangeType.patch;
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /**
     * For example "2.1.10 (63)", or "2.1.10" when there is no build date or code.
     */
    @Override
    public String toString() {
        return currentVersion + (versionDate == null ? "" : " (" + versionDate + ")");
    }
}
