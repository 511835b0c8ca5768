/*
 * Records where one ref entry pointed before and after a change. A null old ref means creation, a
 * null new ref means deletion, and two different refs mean an update. ReferenceDiff builds these
 * as the values of its modification map.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;
import app.repo.ops.ObjectRef;

public class RefChange {

    // Fields
    private ObjectRef oldRef;
    private ObjectRef newRef;

    // Constructor
    public RefChange(ObjectRef oldRef, ObjectRef newRef) {
        // Both refs null is rejected. Two equal non-null refs pass the check but match no kind,
        // and toString then prints the invalid marker.
        Check.check(!(oldRef == null && newRef == null));
        this.oldRef = oldRef;
        this.newRef = newRef;
    }

    // Public methods
    public ObjectRef getOldRef() {
        return oldRef;
    }

    public ObjectRef getNewRef() {
        return newRef;
    }

    public boolean isCreation() {
        return oldRef == null && newRef != null;
    }

    public boolean isDeletion() {
        return oldRef != null && newRef == null;
    }

    public boolean isUpdate() {
        return oldRef != null && newRef != null && !oldRef.equals(newRef);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefChange refChange = (RefChange) o;

        if (oldRef != null ? !oldRef.equals(refChange.oldRef) : refChange.oldRef != null) return false;
        if (newRef != null ? !newRef.equals(refChange.newRef) : refChange.newRef != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = oldRef != null ? oldRef.hashCode() : 0;
        result = 31 * result + (newRef != null ? newRef.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (isCreation()) {
            return "[added " + newRef + "]";
        } else if (isUpdate()) {
            return "[moved " + oldRef + " -> " + newRef + "]";
        } else if (isDeletion()) {
            return "[deleted " + oldRef + "]";
        }
        return "[invalid reference modification]";
    }

}
