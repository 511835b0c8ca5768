/*
 * Wraps BranchCommitSelector and removes commits shared between slices. Slices are copied one by
 * one into a new map. Before each is added, it is compared with every slice already added: the
 * losing side's shared entries are set to null, and the nulls are then removed from both lists.
 * The winner is chosen by priority: master beats all others, tags lose, other branches compare by
 * the index of the shared commit, and name order breaks ties.
 */
package app.history.graph;

import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.errors.RepoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeduplicatingCommitSelector implements CommitSelector {
    private final BranchCommitSelector selector;

    public DeduplicatingCommitSelector(RepoContext repository) {
        selector = new BranchCommitSelector(repository);
    }

    public PushableSliceMap select(Collection branches, Map skip)
            throws RepoException {
        return removeDuplicates(selector.select(branches, skip));
    }

    private PushableSliceMap removeDuplicates(PushableSliceMap orignal) {
        PushableSliceMap unique = new PushableSliceMap();
        for (Iterator<BranchName> i = orignal.getSlices().iterator(); i.hasNext(); ) {
            BranchName branch = i.next();
            List commits = orignal.findCommits(branch);
            int offset = orignal.getOffset(branch);
            for (Iterator<BranchName> i2 = unique.getSlices().iterator(); i2.hasNext(); ) {
                BranchName name = i2.next();
                List existing = unique.findCommits(name);
                // Matching can clear entries in an already stored list, so that list is compacted
                // right after each comparison.
                markDuplicates(branch, offset, commits, name, unique.getOffset(name), existing);
                compact(existing);
            }

            // The incoming list is compacted after all comparisons and stored with its unchanged
            // offset.
            compact(commits);
            unique.addSlice(branch, commits, offset);
        }
        return unique;
    }

    private void markDuplicates(BranchName branch, int offset, List commits, BranchName name,
                                int offset2, List existing) {
        // winner stays null until the first shared commit is found, and that first match decides
        // the outcome for every later match between these two slices.
        Boolean winner = null;
        for (int i = offset; i < commits.size(); i++) {
            for (int j = offset2; j < existing.size(); j++) {
                if (!sameCommit(commits, existing, i, j)) {
                    if (winner == null)
                        winner = Boolean.valueOf(preferBranch(branch, name, i, j));

                    if (winner.booleanValue())
                        clearAt(existing, j);
                    else
                        clearAt(commits, i);
                    // After a match the inner loop stops, so each incoming commit clears, or is
                    // cleared by, at most one existing entry.
                    break;
                }
            }

        }

    }

    private boolean sameCommit(List commits, List existing, int i, int j) {
        // True when either entry is already cleared or the two differ, so the negated call in
        // markDuplicates means "both present and equal".
        return commits.get(i) == null || existing.get(j) == null
                || !((CommitNode) commits.get(i)).equals(existing.get(j));
    }

    private void compact(List existing) {
        for (Iterator iterator = existing.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            if (o == null)
                iterator.remove();
        }

    }

    private void clearAt(List commits, int i) {
        commits.set(i, null);
    }

    /**
     * True means the incoming branch wins. E.g. two ordinary branches "a" and "b" sharing a commit
     * at index 3 have equal priority, so "a" wins by name order. A branch at index 5 beats one at
     * index 2.
     */
    private boolean preferBranch(BranchName branch, BranchName name, int offset, int offset2) {
        int bprio = priority(branch, offset);
        int nprio = priority(name, offset2);
        if (bprio == nprio)
            return branch.getName().compareTo(name.getName()) < 0;
        else
            return bprio > nprio;
    }

    /**
     * Tags always lose (-1) and MASTER always wins (MAX_VALUE); any other branch ranks
     * by the index of the shared commit.
     */
    private int priority(BranchName branch, int offset) {
        if (branch.isTag())
            return -1;
        if (BranchName.MASTER.equals(branch))
            return Integer.MAX_VALUE;
        else
            return offset;
    }
}
