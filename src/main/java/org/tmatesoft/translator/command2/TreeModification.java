package org.tmatesoft.translator.command2;

import app.repo.ops.ObjectRef;
import org.apache.commons.lang.ObjectUtils;

/**
 * Old and new commit of a branch tree change. NONE leaves the tree as it is (both ends zero);
 * ABSENT has no old end. of(commit) changes the tree from nothing to the commit.
 */
public class TreeModification {

    public static final TreeModification NONE = new TreeModification(ObjectRef.zero(), ObjectRef.zero());

    /**
     * ABSENT differs from NONE only by its null old end, and equals tells the two apart.
     */
    public static final TreeModification ABSENT = new TreeModification(null, ObjectRef.zero());

    public static TreeModification of(ObjectRef newId) {
        // The old end is null, the same as in ABSENT.
        return new TreeModification(null, newId);
    }

    private final ObjectRef oldId;
    private final ObjectRef newId;

    public TreeModification(ObjectRef oldId, ObjectRef newId) {
        this.oldId = oldId;
        this.newId = newId;
    }

    public ObjectRef getOld() {
        return oldId;
    }

    public ObjectRef getNew() {
        return newId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Needs an exact class match, so an instance of a subclass never equals a
        // TreeModification.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeModification that = (TreeModification) o;
        // Two nulls count as equal here, and null against a ref counts as different.
        return ObjectUtils.equals(oldId, that.oldId) && ObjectUtils.equals(newId, that.newId);
    }

    public int hashCode() {
        // ObjectUtils.hashCode gives 0 for null, which matches how equals treats null.
        return 31 * ObjectUtils.hashCode(oldId) + ObjectUtils.hashCode(newId);
    }

    public String toString() {
        return "[" + oldId + " -> " + newId + "]";
    }

}
