/*
 * Takes the primary branch of a tail node and scans every ref entry in the query's backward
 * snapshot, then its forward snapshot; one case-only clash in either makes accept return false.
 */
package org.tmatesoft.translator.core.rules;

import java.util.Set;

import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;

/**
 * Rejects a ref whose name differs only in letter case from another ref name in the target or
 * source snapshot.
 */
public class BranchNameCheck implements RefRule {

    public boolean accept(TailNode commitRef, GraphQuery context) {
        RefEntry ref = commitRef.getPrimaryBranch();

        return isUnique(ref, context.getBackwardIndex()) && isUnique(ref, context.getForwardIndex());
    }

    private boolean isUnique(RefEntry ref, RefSnapshot refIndex) {
        String refName = ref.getRef().getName();

        for (ObjectRef id : (Set<ObjectRef>) refIndex.getRefNames()) {
            Set<RefEntry> refs = refIndex.getEntries(id);
            for (RefEntry other : refs) {
                String otherName = other.getRef().getName();
                // Names that are exactly equal, including the ref's own entry, do not count, so
                // 'refs/heads/Main' fails only when a snapshot also holds, for example,
                // 'refs/heads/main'.
                if (!otherName.equals(refName) && otherName.equalsIgnoreCase(refName)) {
                    return false;
                }
            }
        }

        return true;
    }

}
