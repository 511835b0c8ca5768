/*
 * Records one change to a path: its ChangeKind and, for creations and replacements that copy from
 * elsewhere, the source Branch and revision. When there is no source, the source is null and the
 * revision is -1. Instances never change. combine folds two successive changes into one and
 * returns null when the pair has no single equivalent.
 */
package org.tmatesoft.translator.change;

import app.repo.ops.Branch;

public class FileChange {

    public static FileChange modification() {
        return new FileChange(ChangeKind.MODIFICATION, null, -1);
    }

    public static FileChange deletion() {
        return new FileChange(ChangeKind.DELETION, null, -1);
    }

    public static FileChange creationOf(Branch branch, long revision) {
        // A null branch yields a plain creation and drops the revision argument, so
        // creationOf(null, 7) equals emptyCreation().
        if (branch == null) {
            return emptyCreation();
        }
        
        return creation(branch, revision);
    }

    public static FileChange creation(Branch branch, long revision) {
        return new FileChange(ChangeKind.CREATION, branch, revision);
    }

    public static FileChange emptyCreation() {
        return new FileChange(ChangeKind.CREATION, null, -1);
    }

    public static FileChange replacement(Branch tree, long offset) {
        return new FileChange(ChangeKind.REPLACEMENT, tree, offset);
    }

    private final ChangeKind kind;
    private final Branch target;
    private final long revision;

    public FileChange(ChangeKind kind, Branch target, long revision) {
        this.kind = kind;
        this.target = target;
        this.revision = revision;
    }

    public ChangeKind getKind() {
        return kind;
    }

    public Branch getTarget() {
        return target;
    }

    public long getRevision() {
        return revision;
    }

    public FileChange combine(FileChange nextChange) {
        // nextChange must be non-null, since its kind is read at once. A delete followed by a
        // re-create becomes one replacement carrying the new copy source: deletion() combined with
        // creation(b, 12) gives REPLACEMENT from b@12.
        if (kind == ChangeKind.DELETION && nextChange.getKind() == ChangeKind.CREATION) {
            return replacement(nextChange.getTarget(), nextChange.getRevision());
        }

        // A modification after a creation or a replacement adds nothing, so the earlier change is
        // returned as is.
        if (kind == ChangeKind.CREATION && nextChange.getKind() == ChangeKind.MODIFICATION) {
            return this;
        }

        if (kind == ChangeKind.REPLACEMENT && nextChange.getKind() == ChangeKind.MODIFICATION) {
            return this;
        }

        // Every other pair has no single result and yields null, for example two modifications or
        // a deletion after a creation.
        return null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        FileChange change = (FileChange) obj;

        if (revision != change.revision) {
            return false;
        }
        if (kind != change.kind) {
            return false;
        }
        if (target != null ? !target.equals(change.target) : change.target != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = kind.hashCode();
        result = 31 * result + (target != null ? target.hashCode() : 0);
        // Folds the 64-bit revision into an int by XOR of its two halves; kind and target are
        // mixed in as well, the same fields equals compares.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        builder.append(kind);
        // The copy source and revision appear only when there is a target, as in <CREATION copy
        // from b@12> versus <DELETION>.
        if (target != null) {
            builder.append(" copy from ").append(target);
            builder.append("@").append(revision);
        }
        builder.append('>');
        return builder.toString();
    }
}
