/*
 * Compares two snapshots entry by entry. An entry found under the same commit ref on both sides is
 * unmodified, and every other entry gets a RefChange describing creation, deletion or move.
 * CommitGraphWalk consults the unmodified set to skip refs that carry only unchanged tags.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceDiff {

    /**
     * The first pass over from marks an entry unmodified if to has it under the same ref, and
     * otherwise records a provisional deletion. The second pass over to skips unmodified entries,
     * turns a provisional deletion into an update, or records a creation. For example, branch main
     * at ref A in from and at B in to gets (A, null) in pass one, which becomes (A, B) in pass
     * two; main only in to gets (null, B).
     */
    public static ReferenceDiff compute(RefSnapshot from, RefSnapshot to) {
        Map changes = new HashMap();
        Set unmodified = new HashSet();

        for (ObjectRef existingRef : (Set<ObjectRef>) from.getRefNames()) {
            Set fromEntries = from.getEntries(existingRef);
            Set toEntries = to.getEntries(existingRef);

            for (RefEntry fromEntry : (Set<RefEntry>) fromEntries) {
                if (toEntries.contains(fromEntry)) {
                    unmodified.add(fromEntry);
                } else {
                    changes.put(fromEntry, new RefChange(existingRef, null));
                }
            }
        }

        for (ObjectRef updatedRef : (Set<ObjectRef>) to.getRefNames()) {
            Set toEntries = to.getEntries(updatedRef);
            for (RefEntry toEntry : (Set<RefEntry>) toEntries) {
                if (unmodified.contains(toEntry)) {
                    continue;
                }
                RefChange refChange = (RefChange) changes.get(toEntry);
                if (refChange == null) {
                    refChange = new RefChange(null, updatedRef);
                } else {
                    refChange = new RefChange(refChange.getOldRef(), updatedRef);
                }
                changes.put(toEntry, refChange);
            }
        }

        return new ReferenceDiff(unmodified, changes);
    }

    // Fields
    private final Set unmodified;
    private final Map modifications;

    // Constructor
    ReferenceDiff(Set unmodified, Map modifications) {
        // Wrapped as read-only, so the getters hand out views that callers cannot change.
        this.unmodified = Collections.unmodifiableSet(unmodified);
        this.modifications = Collections.unmodifiableMap(modifications);
    }

    // Public methods
    public Set getUnmodified() {
        return unmodified;
    }

    public boolean containsUnmodified(RefEntry ref) {
        return unmodified.contains(ref);
    }

    public Map getModifications() {
        return modifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferenceDiff diff = (ReferenceDiff) o;

        if (!unmodified.equals(diff.unmodified)) return false;
        if (!modifications.equals(diff.modifications)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = unmodified.hashCode();
        result = 31 * result + modifications.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ReferenceDiff");
        builder.append('[');
        builder.append("not modified").append(" = ").append(unmodified);
        builder.append(", ");
        builder.append("modifications").append(" = ").append(modifications);
        builder.append(']');
        return builder.toString();
    }

}
