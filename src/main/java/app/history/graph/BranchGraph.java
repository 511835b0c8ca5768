/*
 * Orders branch points so that each point comes after the points it depends on, using
 * BranchDependents for the edges. create runs the depth-first ordering once. compact then
 * collapses each run of adjacent points on the same branch to the last point of the run, and
 * reuses the same dependents object.
 */
package app.history.graph;

import app.repo.ops.BranchPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class BranchGraph {
    private final List branches;
    private final BranchDependents dependents;

    public static BranchGraph create(BranchPointSet branches, BranchDependents dependents) {
        List list = topologicalOrder(branches.getBranches(), dependents);
        return new BranchGraph(list, dependents);
    }

    public BranchGraph(List branches, BranchDependents dependents) {
        this.branches = branches;
        this.dependents = dependents;
    }


    public List getBranches() {
        return branches;
    }

    public BranchGraph compact() {
        List compacted = keepLastPerBranch(getBranches());
        return new BranchGraph(compacted, dependents);
    }

    public Collection getDependents(BranchPoint branch) {
        return dependents.getDependents(branch);
    }

    /**
     * Depth-first search: a point is emitted only after all of its uncovered dependents are
     * emitted. A point counts as covered once an earlier-or-equal offset on the same branch is in
     * the list or still on the stack.
     */
    private static List topologicalOrder(Collection branches, BranchDependents dependents) {
        List branchOrder = new ArrayList();
        Stack stack = new Stack();
        // Every point is used as a root, so points with no edges still appear in the order.
        for (Iterator iterator = branches.iterator(); iterator.hasNext(); ) {
            BranchPoint startingBranch = (BranchPoint) iterator.next();
            stack.push(startingBranch);
            while (stack.size() > 0) {
                BranchPoint top = (BranchPoint) stack.peek();
                boolean pushed = false;
                for (Iterator iterator1 = dependents.getDependents(top).iterator(); iterator1.hasNext(); ) {
                    BranchPoint dependent = (BranchPoint) iterator1.next();
                    // A dependent is skipped when the output or the stack already holds its branch
                    // at an equal or lower offset. This prevents duplicates and ends cycles. E.g.
                    // once B@2 is emitted, B@5 is never pushed.
                    if (!isCovered(branchOrder, dependent) && !isCovered(stack, dependent)) {
                        pushed = true;
                        stack.push(dependent);
                    }
                }

                // The top is popped only when nothing new was pushed. Otherwise the loop comes
                // back to it after its pushed dependents are emitted.
                if (!pushed) {
                    // A point may be reached again after an earlier point on its branch was
                    // emitted; the check keeps it out of the output.
                    if (!isCovered(branchOrder, top))
                        branchOrder.add(top);
                    stack.pop();
                }
            }
        }

        return branchOrder;
    }

    private static List keepLastPerBranch(List branches) {
        BranchPoint previousBranch = null;
        List filtered = new ArrayList();
        for (Iterator<BranchPoint> iterator = branches.iterator(); iterator.hasNext(); ) {
            BranchPoint branch = iterator.next();
            // Only adjacent runs merge: [A@1, A@3, B@0, A@5] becomes [A@3, B@0, A@5].
            if (previousBranch != null && !previousBranch.getBranch().equals(branch.getBranch()))
                filtered.add(previousBranch);
            previousBranch = branch;
        }

        if (previousBranch != null)
            filtered.add(previousBranch);
        return filtered;
    }

    private static boolean isCovered(List branches, BranchPoint b) {
        for (Iterator<BranchPoint> i = branches.iterator(); i.hasNext(); ) {
            BranchPoint c = i.next();
            // Coverage is one-sided: a point at offset 2 covers a query at offset 5 on the same
            // branch, but not the other way round.
            if (c.getBranch().equals(b.getBranch()) && c.getOffset() <= b.getOffset())
                return true;
        }

        return false;
    }

}
