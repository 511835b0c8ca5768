/*
 * Link source of the AUTHOR kind built from up to two ShelfInfo values. findLinks gathers
 * shelf-name and shelf-path candidates from the primary and from a secondary that differs from it,
 * resolving names through the owning AuthorHintProvider. Equality covers only the two infos, not
 * the owner, so equal pairs act as one map key.
 */
package org.tmatesoft.translator.suggest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.SourceKind;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.sync.RepositoryContext;

class ShelfLinkSource implements LinkSource {

    private final ShelfInfo primary;
    private final ShelfInfo secondary;
    final AuthorHintProvider owner;

    ShelfLinkSource(AuthorHintProvider owner, ShelfInfo primary, ShelfInfo secondary) {
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    public SourceKind getResult() {
        return SourceKind.AUTHOR;
    }

    public List findLinks(RepositoryContext repository) {
        List list = new ArrayList(4);
        if (primary != null) {
            addLinks(primary, list);
        }
        // A secondary equal to the primary is skipped, so the same candidates are not added twice.
        if (secondary != null && !secondary.equals(primary)) {
            addLinks(secondary, list);
        }
        return list;
    }

    private void addLinks(ShelfInfo info, List list) {
        String name = info.getName();
        if (name != null) {
            // BranchCandidate.create may return null, and nothing is added then.
            BranchCandidate candidate = BranchCandidate.create(name, RefType.SHELF, Rating.SHELF_NAME_RATING, owner.getQuery());
            if (candidate != null)
                list.add(candidate);
        }
        // The path name is looked up in the owner's repository with a PersonIdent built from the
        // info's name and path. This runs even when the name is null, and a null result adds
        // nothing.
        String path = owner.repository.getName(new PersonIdent(info.getName(), info.getPath()));
        if (path != null) {
            BranchCandidate candidate = BranchCandidate.create(path, RefType.SHELF, Rating.SHELF_PATH_RATING, owner.getQuery());
            if (candidate != null)
                list.add(candidate);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ShelfLinkSource that = (ShelfLinkSource) other;
        return (primary != null ? primary.equals(that.primary) : that.primary == null)
            && (secondary != null ? secondary.equals(that.secondary) : that.secondary == null);
    }

    /**
     * Mirrors equals, counting null as 0: the hash is 31 times the primary's hash plus the
     * secondary's hash.
     */
    public int hashCode() {
        return 31 * (primary != null ? primary.hashCode() : 0)
            + (secondary != null ? secondary.hashCode() : 0);
    }

}
