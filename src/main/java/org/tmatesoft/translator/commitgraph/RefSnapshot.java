/*
 * Maps each commit ref to the set of entries pointing at it. A null map becomes empty and an
 * unknown ref yields an empty set, so callers iterate without null checks. The map is held as
 * given, and getRefNames returns its live key set.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class RefSnapshot {

    // Fields
    private final Map refs;

    // Constructor
    RefSnapshot(Map refs) {
        this.refs = refs == null ? Collections.emptyMap() : refs;
    }

    // Public methods
    public Set getRefNames() {
        return refs.keySet();
    }

    public Set getEntries(ObjectRef ref) {
        Set entries = (Set) refs.get(ref);
        if (entries == null) {
            return Collections.<RefEntry>emptySet();
        }
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefSnapshot that = (RefSnapshot) o;

        if (!refs.equals(that.refs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return refs.hashCode();
    }

    @Override
    public String toString() {
        return "snapshot" + refs;
    }

}
