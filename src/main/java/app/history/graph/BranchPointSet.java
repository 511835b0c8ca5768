/*
 * Holds branch points (a branch name plus an offset) and answers lookups per branch. find gives
 * the point that covers an offset, and successor gives the next point after a given one. Both scan
 * the whole set linearly.
 */
package app.history.graph;

import app.repo.ops.BranchName;
import app.repo.ops.BranchPoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BranchPointSet {
    private final Set branches = new HashSet();

    public void add(BranchPoint branch) {
        branches.add(branch);
    }

    /**
     * Returns the matching point with the largest offset not above the one asked; e.g. points at
     * 0, 4 and 9 with offset 6 give 4. It returns null when no point on the branch is at or below
     * the offset.
     */
    public BranchPoint find(BranchName name, int offset) {
        BranchPoint result = null;
        for (Iterator iterator = branches.iterator(); iterator.hasNext(); ) {
            BranchPoint b = (BranchPoint) iterator.next();
            if (matches(b, name, offset) && (result == null || result.getOffset() < b.getOffset()))
                result = b;
        }

        return result;
    }

    private boolean matches(BranchPoint b, BranchName name, int offset) {
        return b.getBranch().equals(name) && b.getOffset() <= offset;
    }

    public Collection getBranches() {
        return Collections.unmodifiableCollection(branches);
    }

    /**
     * Returns the point with the smallest offset strictly greater than the given one, or null when
     * the point is the last on its branch. CommitDependencies treats that null as "up to the end
     * of the slice".
     */
    public BranchPoint successor(BranchPoint point) {
        BranchName branch = point.getBranch();
        BranchPoint result = null;
        for (Iterator iterator = branches.iterator(); iterator.hasNext(); ) {
            BranchPoint b = (BranchPoint) iterator.next();
            if (b.getBranch().equals(branch) && b.getOffset() > point.getOffset()
                    && (result == null || result.getOffset() > b.getOffset()))
                result = b;
        }

        return result;
    }
}
