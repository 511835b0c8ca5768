package org.tmatesoft.translator.core.filters;

import java.util.List;
import java.util.Set;

import app.soldevel.Check;
import org.tmatesoft.translator.core.ParentCommit;
import org.tmatesoft.translator.core.Ref;
import org.tmatesoft.translator.core.SyncOptions;
import org.tmatesoft.translator.core.TranslationContext;
import org.tmatesoft.translator.core.model.Commit;
import org.tmatesoft.translator.core.model.CommitRef;

/**
 * Matches only a commit with exactly one head, one tail, one parent and one plain parent ref;
 * every other shape yields null.
 */
public class CommitFilterFactoryImpl implements CommitFilterFactory {

    public CommitRef match(Commit commit, TranslationContext context, SyncOptions syncOptions) {

        // Commits with several heads or tails are not matched.
        if (commit.getHeads().size() != 1 || commit.getTails().size() != 1) {
            return null;
        }

        // A single excluded or temporary ref disqualifies the whole commit.
        for (Ref ref : commit.getRefs()) {
            if (ref.isExcluded() || ref.isTemporary()) {
                return null;
            }
        }

        List<ParentCommit> parents = commit.getParents();
        // After the head/tail checks a single parent is required; any other count fails the check.
        Check.checkWithMessage(parents.size() == 1, "Unexpected count of parents " + parents.size() + " for commit " + commit.getName());
        ParentCommit parent = parents.get(0);

        if (parent.getBranches().size() != 1) {
            return null;
        }

        Set<Ref> parentRefs = context.getBranchIndex().getRefs(parent.getId());
        // The parent must be reachable through exactly one branch ref, otherwise the ref to return
        // is ambiguous.
        if (parentRefs.size() != 1) {
            return null;
        }

        Ref parentRef = parentRefs.iterator().next();
        if (parentRef.isSpecial()) {
            return null;
        }

        return new CommitRef(commit, parentRef, parent);
    }

}
