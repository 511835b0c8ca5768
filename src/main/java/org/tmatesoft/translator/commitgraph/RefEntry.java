/*
 * Names one branch, tag or shelf as a value. Equality and hash use both the name and the type, so
 * a branch and a tag with the same name are different entries. Snapshots store sets of these for
 * each commit ref.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.PathUtils;
import app.repo.ops.BranchName;
import org.tmatesoft.translator.sync.RepositoryContext;

public class RefEntry {

    public static RefEntry of(BranchName ref, RefType type) {
        return new RefEntry(ref, type);
    }

    // Fields
    private final BranchName ref;
    private final RefType type;

    // Constructor
    private RefEntry(BranchName ref, RefType type) {
        this.ref = ref;
        this.type = type;
    }

    // Public methods
    public BranchName getRef() {
        return ref;
    }

    public String getShortName() {
        return PathUtils.baseName(ref.getName());
    }

    public boolean isBranch() {
        return type == RefType.BRANCH;
    }

    public boolean isTag() {
        return type == RefType.TAG;
    }

    public boolean isShelf() {
        return type == RefType.SHELF;
    }

    public RefType getType() {
        return type;
    }

    /**
     * True when this entry's name equals the context's fetch revision.
     */
    public boolean matches(RepositoryContext context) {
        return ref.equals(context.getFetchRevision());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefEntry refEntry = (RefEntry) o;

        if (!ref.equals(refEntry.ref)) return false;
        if (type != refEntry.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = ref.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    /**
     * A TAG entry prints as "<tag '...'>", with the name's own string inside and the enum name
     * lower-cased.
     */
    @Override
    public String toString() {
        return "<" + type.toString().toLowerCase() + " '" + ref + '\'' + '>';
    }

}
