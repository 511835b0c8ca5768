/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A set of named property values.
 */
public class SVNProperties {

    private final Map<String, SVNPropertyValue> values = new LinkedHashMap<String, SVNPropertyValue>();

    public SVNProperties() {
    }

    public void put(String name, String value) {
        put(name, SVNPropertyValue.create(value));
    }

    public void put(String name, SVNPropertyValue value) {
        values.put(name, value);
    }

    public SVNPropertyValue getSVNPropertyValue(String name) {
        return values.get(name);
    }

    /**
     * The value as text (bytes decoded as UTF-8), or null when the property is not set.
     */
    public String getStringValue(String name) {
        return SVNPropertyValue.getPropertyAsString(values.get(name));
    }

    public Set<String> nameSet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void putAll(SVNProperties other) {
        if (other != null) {
            values.putAll(other.values);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNProperties && values.equals(((SVNProperties) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
