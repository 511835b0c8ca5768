package org.tmatesoft.translator.license;

/**
 * The product versions a registration key is good for, as written in the key's "Supported
 * versions" entry. A key without that entry is good for all versions.
 */
public class Location {
    public static final Location ALL_VERSIONS = new Location("all");

    private final String versions;

    private Location(String versions) {
        this.versions = versions;
    }

    /**
     * Surrounding white space is dropped; "all", in any case, gives ALL_VERSIONS.
     */
    public static Location parse(String value) {
        // A null value throws NullPointerException.
        String versions = value.trim();
        // Compares with ALL_VERSIONS's own text, so "  ALL " also gives ALL_VERSIONS.
        if (ALL_VERSIONS.versions.equalsIgnoreCase(versions)) {
            return ALL_VERSIONS;
        }
        // Other text is kept trimmed but with its case, so "EAP" and "eap" are unequal Locations.
        return new Location(versions);
    }

    /**
     * True for a key that is good only for early-access builds: supported versions "EAP", in any
     * case.
     */
    public boolean isEapOnly() {
        return "eap".equalsIgnoreCase(versions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Case-sensitive, unlike the "all" check in parse and unlike isEapOnly.
        return versions.equals(((Location) o).versions);
    }

    @Override
    public int hashCode() {
        return versions.hashCode();
    }

    @Override
    public String toString() {
        return versions;
    }
}
