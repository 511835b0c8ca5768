/*
 * Maps each branch point to the points on other selected branches that hold commits it depends on.
 * build visits every point in the BranchPointSet and takes its commits from CommitDependencies.
 * Each commit is searched for in the selected slices of the other branches. A hit's slice index,
 * plus that branch's skip offset, is turned into the covering branch point through
 * BranchPointSet.find. Commits found on no other slice are dropped. getDependents returns a
 * read-only view of a point's set, or an empty set when the point is unknown.
 */
package app.history.graph;

import app.repo.ops.BranchName;
import app.repo.ops.BranchPoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BranchDependents {
    private final Map map;

    public static BranchDependents build(BranchPointSet branches, PushableSliceMap selection, CommitDependencies dependencies) {
        Map map = new HashMap();
        BranchPoint branch;
        // The put sits in the loop's update clause, so it runs after each assignment in the body
        // and every point gets an entry, possibly an empty set.
        for (Iterator iterator = branches.getBranches().iterator(); iterator.hasNext(); map.put(branch, findDependents(branch, branches, selection, dependencies)))
            branch = (BranchPoint) iterator.next();

        return new BranchDependents(map);
    }

    private BranchDependents(Map map) {
        this.map = map;
    }

    private static Set findDependents(BranchPoint branch, BranchPointSet branches, PushableSliceMap selection, CommitDependencies dependencies) {
        Set result = new HashSet();
        CommitNode node;
        for (Iterator iterator = dependencies.getDependencies(branch).iterator(); iterator.hasNext(); ) {
            node = (CommitNode) iterator.next();
            BranchPoint dependent = resolveCommit(node, branch, branches, selection);
            if (dependent != null)
                result.add(dependent);
        }

        return result;
    }

    private static BranchPoint resolveCommit(CommitNode node, BranchPoint branch, BranchPointSet branches, PushableSliceMap selection) {
        // The point's own branch is removed from the candidates, so no point lists a point on its
        // own branch.
        Set otherBranches = otherBranches(branch.getBranch(), selection);
        return resolveAmong(node, otherBranches, branches, selection);
    }

    private static BranchPoint resolveAmong(CommitNode node, Set otherBranches, BranchPointSet branches, PushableSliceMap selection) {
        // The first branch that resolves wins; which one that is, when a commit sits on several
        // slices, depends on HashSet iteration order.
        for (Iterator iterator = otherBranches.iterator(); iterator.hasNext(); ) {
            BranchName branch = (BranchName) iterator.next();
            BranchPoint dependent = resolveOnBranch(node, branch, branches, selection);
            if (dependent != null)
                return dependent;
        }

        return null;
    }

    private static BranchPoint resolveOnBranch(CommitNode node, BranchName branch, BranchPointSet branches, PushableSliceMap selection) {
        List branchCommits = selection.getCommits(branch);
        for (int i = 0; i < branchCommits.size(); i++) {
            CommitNode potentialDependent = (CommitNode) branchCommits.get(i);
            // Slice indices start after the skipped prefix, so the skip offset is added back. E.g.
            // index 3 in a slice that skipped 2 is offset 5, and find returns that branch's point
            // with the highest offset not above 5. A null from find sends the search on to the
            // next branch.
            if (potentialDependent.equals(node))
                return branches.find(branch, selection.getOffset(branch) + i);
        }

        return null;
    }

    private static Set otherBranches(BranchName name, PushableSliceMap selection) {
        HashSet result = new HashSet();
        result.addAll(selection.getSlices());
        result.remove(name);
        return result;
    }

    public Collection getDependents(BranchPoint branch) {
        Collection result = (Set) map.get(branch);
        if (result == null)
            result = Collections.emptySet();
        else
            result = Collections.unmodifiableCollection(result);

        return result;
    }
}
