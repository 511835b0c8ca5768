/*
 * Parses and compares registration locations given as a scheme prefix followed by a location.
 * parse walks the known schemes and splits the value with the first one that matches. Equality and
 * hashing use both parts.
 */
package org.tmatesoft.translator.license;

/**
 * Where registrations are kept: a scheme and a location, written as the scheme's prefix followed
 * by the location, e.g. "file:///etc/product".
 */
public class Registration {
    public static final RegistryScheme FILE_SCHEME = new RegistryScheme("file://");

    /**
     * Order matters: parse takes the first scheme whose prefix matches. FILE_SCHEME is the only
     * entry now.
     */
    private static final RegistryScheme[] SCHEMES = {FILE_SCHEME};

    private final RegistryScheme scheme;
    private final String location;

    public Registration(RegistryScheme scheme, String location) {
        this.scheme = scheme;
        this.location = location;
    }

    /**
     * Null when no known scheme prefixes the value.
     */
    public static Registration parse(String value) {
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].hasPrefix(value)) {
                // The location is whatever stripPrefix leaves of the value after the scheme's
                // prefix.
                return new Registration(SCHEMES[i], SCHEMES[i].stripPrefix(value));
            }
        }
        // Returns null, not an exception, so callers must check for an unknown or missing scheme.
        return null;
    }

    public RegistryScheme getScheme() {
        return scheme;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Registration that = (Registration) o;
        // Both fields are dereferenced, so a Registration built with a null scheme or location
        // throws here.
        return scheme.equals(that.scheme) && location.equals(that.location);
    }

    @Override
    public int hashCode() {
        return 31 * scheme.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        // Joins the scheme's string form and the location with no separator.
        return scheme + location;
    }
}
