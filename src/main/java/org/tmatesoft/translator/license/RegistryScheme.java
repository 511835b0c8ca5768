/*
 * Recognizes registration IDs that start with a fixed prefix and splits that prefix off. parse
 * hands the remainder to a Registration tied to this scheme. Schemes compare and hash by prefix
 * alone, and toString yields the prefix.
 */
package org.tmatesoft.translator.license;

import org.tmatesoft.translator.util.TranslatorException;

public class RegistryScheme {
    private final String prefix;

    public RegistryScheme(String prefix) {
        this.prefix = prefix;
    }

    public boolean hasPrefix(String registrationId) {
        return registrationId.startsWith(prefix);
    }

    /**
     * Throws TranslatorException for an ID without this prefix. For example, prefix "p-" turns
     * "p-42" into a Registration holding "42".
     */
    public Registration parse(String registrationId) throws TranslatorException {
        if (!hasPrefix(registrationId)) {
            throw TranslatorException.createFormatted("Invalid registry scheme '%s'", registrationId);
        }

        return new Registration(this, stripPrefix(registrationId));
    }

    /**
     * Lenient counterpart of parse: an ID lacking the prefix comes back unchanged, so "q-42" stays
     * "q-42" for prefix "p-".
     */
    public String stripPrefix(String registrationId) {
        if (hasPrefix(registrationId)) {
            return registrationId.substring(prefix.length());
        }
        return registrationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RegistryScheme scheme = (RegistryScheme) o;

        if (prefix != null ? !prefix.equals(scheme.prefix) : scheme.prefix != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return prefix != null ? prefix.hashCode() : 0;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
