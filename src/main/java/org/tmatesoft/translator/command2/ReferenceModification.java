/*
 * Represents a move of a reference from one object to another, plus a flag saying whether the move
 * creates the reference. A null from or to means there is no source or no target. mergeWith joins
 * two moves end to start, and the joined move creates the reference if either part did.
 */
package org.tmatesoft.translator.command2;

import app.repo.ops.ObjectRef;

import org.apache.commons.lang.ObjectUtils;

public class ReferenceModification {

    private final ObjectRef from;
    private final ObjectRef to;
    private final CreationState creation;

    /**
     * Target only; from is null.
     */
    public static ReferenceModification ofTarget(ObjectRef target) {
        return new ReferenceModification(null, target, CreationState.NOT_CREATE);
    }

    public static ReferenceModification ofRange(ObjectRef from, ObjectRef to) {
        return new ReferenceModification(from, to, CreationState.NOT_CREATE);
    }

    /**
     * Source only; to is null, so only a move starting from null can follow it.
     */
    public static ReferenceModification ofSource(ObjectRef from, CreationState creation) {
        return new ReferenceModification(from, null, creation);
    }

    public ReferenceModification(ObjectRef from, ObjectRef to, CreationState creation) {
        this.from = from;
        this.to = to;
        this.creation = creation;
    }

    public ObjectRef getFrom() {
        return from;
    }

    public ObjectRef getTo() {
        return to;
    }

    public CreationState getCreation() {
        return creation;
    }

    // Chains this modification with one that starts where this one ends.
    public ReferenceModification mergeWith(ReferenceModification forward) {
        // ObjectUtils.equals treats two nulls as equal, so a move with no target chains with one
        // with no source. Example: A to B with B to C gives A to C, while A to B with C to D gives
        // null.
        if(!ObjectUtils.equals(getTo(), forward.getFrom())) {
            return null;
        } else {
            return new ReferenceModification(getFrom(), forward.getTo(), mergeCreation(getCreation(), forward.getCreation()));
        }
    }

    private static CreationState mergeCreation(CreationState first, CreationState second) {
        // CREATE wins over NOT_CREATE.
        if(first == CreationState.CREATE || second == CreationState.CREATE) {
            return CreationState.CREATE;
        } else {
            return CreationState.NOT_CREATE;
        }
    }

    /**
     * The creation flag is not compared, and the hash leaves it out as well, so moves that differ
     * only in that flag are equal.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        ReferenceModification that = (ReferenceModification)o;
        if(to != null ? !to.equals(that.to) : that.to != null) {
            return false;
        }
        if(from != null ? !from.equals(that.from) : that.from != null) {
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = from == null ? 0 : from.hashCode();
        result = 31 * result + (to == null ? 0 : to.hashCode());
        return result;
    }

    public String toString() {
        StringBuilder description = new StringBuilder();
        description.append("<");
        description.append("from ").append(from);
        description.append(" to ").append(to);
        description.append('>');
        return description.toString();
    }
}
