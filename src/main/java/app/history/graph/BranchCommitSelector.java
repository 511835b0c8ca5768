/*
 * Builds, for each requested branch, a list of commits that starts at the branch tip and follows
 * first parents. The list stops at the first commit that the repository's revision index already
 * knows, and the first skip-count commits from the tip are dropped. select loops over the branches
 * and stores each list with its skip count in a PushableSliceMap. listBranchCommits walks the
 * chain through a CommitNodeCache that is shared across calls, and isRefTip asks the revision
 * index.
 */
package app.history.graph;

import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BranchCommitSelector implements CommitSelector {
    private final RepoContext repository;
    private final CommitNodeCache nodes;

    public BranchCommitSelector(RepoContext repository) {
        this.repository = repository;
        nodes = new CommitNodeCache(repository);
    }

    public PushableSliceMap select(Collection selectingBranches, Map skip)
            throws RepoException {
        PushableSliceMap result = new PushableSliceMap();
        for (Iterator iterator = selectingBranches.iterator(); iterator.hasNext();) {
            BranchName branch = (BranchName) iterator.next();
            // A branch with no entry in skip skips nothing.
            Integer integer = (Integer) skip.get(branch);
            if (integer == null)
                integer = Integer.valueOf(0);
            int skipcount = integer.intValue();
            result.addSlice(branch, listBranchCommits(branch, skipcount), skipcount);
        }

        return result;
    }

    private List listBranchCommits(BranchName branch, int skipcount) throws RepoException {
        List list = new ArrayList();
        CommitNode node = nodes.forBranch(branch);
        // forBranch gives null when the name resolves to neither a commit nor a tag that leads to
        // one, so such a branch gets an empty slice.
        if (node == null)
            return Collections.emptyList();

        // First we pop of all of them that should be omitted.
        int i = skipcount;
        // Only parent 0 is followed, so merged-in side history is not listed; e.g. with tip chain
        // A,B,C,D above a known commit and skipcount 2, A and B are dropped and the list is [C,D],
        // tip first.
        for (; node != null && !isRefTip(node); ) {
            if (i == 0)
                list.add(node);
            else
                i--;

            // getParent returns null past the last parent, so the loop also ends at a root commit.
            node = node.getParent(0);
        }

        // If fewer unknown commits exist than were asked to be skipped, i is still positive here
        // and the call fails.
        if (i > 0)
            throw new RepoException("Can't skip " + skipcount + " commits for branch "
                    + branch);

        return list;
    }

    private boolean isRefTip(CommitNode cur) throws RepoException {
        return repository.getRevisionIndex().loadCommit(cur.getCommitId()) != null;
    }
}
