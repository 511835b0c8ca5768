/*
 * Works out, for each branch point, the commits outside its own range that the range relies on.
 * resolve visits every point in turn. collectBranchCommits scans the point's slice range up to the
 * next point, walks the merged-in parents of every merge in that range, and adds one first parent.
 * excludeParents then drops commits of the point's own slice. The union of all sets, minus every
 * commit in any selected slice, becomes getCommits. One visited set is shared by all points and
 * changes how later walks answer isOnOtherBranch.
 */
package app.history.graph;

import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.BranchPoint;
import app.errors.RepoException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CommitDependencies {
    public static final CommitDependencies EMPTY = new CommitDependencies(
            Collections.<BranchPoint, Set>emptyMap(),
            Collections.<CommitNode>emptySet());

    private final Map dependencies;
    private final Set commits;

    public CommitDependencies(Map dependencies, Set commits) {
        this.dependencies = dependencies;
        this.commits = commits;
    }

    public static CommitDependencies resolve(RepoContext repository, BranchPointSet branches, PushableSliceMap selection)
            throws RepoException {
        Map deps = new HashMap();
        // visited lives for the whole resolve call: a commit once found on no slice is answered
        // false at once for every later point.
        HashSet visited = new HashSet();
        Set commits = new HashSet();
        for (Iterator iterator = branches.getBranches().iterator(); iterator.hasNext();) {
            BranchPoint branch = (BranchPoint) iterator.next();
            Check.getLogger().debug("Calculating dependencies for " + branch);
            Set commitDeps = collectBranchCommits(repository, branch, branches, selection, visited);
            commitDeps = excludeParents(branch, commitDeps, selection);
            deps.put(branch, commitDeps);
            // union adds into the running set, so the per-point sets stored in deps are left as
            // they are.
            commits = union(commits, commitDeps);
        }
        // Removes slice commits from the accumulated set in place, leaving only commits outside
        // every selected slice.
        Set excluded = excludeCommits(commits, selection);
        return new CommitDependencies(deps, excluded);
    }

    public Collection getCommits() {
        return Collections.unmodifiableCollection(commits);
    }

    /**
     * Unknown points get an empty set, and known ones a read-only view.
     */
    public Collection getDependencies(BranchPoint branch) {
        Collection result = (Set) dependencies.get(branch);
        if (result == null)
            result = Collections.emptySet();
        else
            result = Collections.unmodifiableCollection(result);

        return result;
    }

    private static Set excludeCommits(Set commits, PushableSliceMap selection) {
        for (Iterator i = selection.getSlices().iterator(); i.hasNext(); ) {
            for (Iterator<CommitNode> nodes = selection.getCommits((BranchName) i.next()).iterator(); nodes.hasNext(); ) {
                CommitNode node = nodes.next();
                commits.remove(node);
            }
        }

        return commits;
    }

    private static Set union(Set commits, Set other) {
        for (Iterator iterator1 = other.iterator(); iterator1.hasNext(); ) {
            CommitNode node = (CommitNode) iterator1.next();
            commits.add(node);
        }

        return commits;
    }

    private static Set excludeParents(BranchPoint branch, Set commits, PushableSliceMap selection) {
        List nodes = selection.getCommits(branch.getBranch());
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            CommitNode node = (CommitNode) iterator.next();
            commits.remove(node);
        }

        return commits;
    }

    private static Set collectBranchCommits(RepoContext repository, BranchPoint branch, BranchPointSet branches,
                                            PushableSliceMap selection, Set visited) throws RepoException {
        Set commits = new HashSet();
        List toconsider = selection.getCommits(branch.getBranch());
        BranchPoint top = branches.successor(branch);
        int skipped = selection.getOffset(branch.getBranch());
        // Slices hold commits after the skip, so offsets are shifted. E.g. with skip 2, a point at
        // offset 3 whose successor is at 7 scans slice indices 1 to 4.
        int toIdx = (top == null) ? toconsider.size() : top.getOffset() - skipped;
        // An empty slice leaves the set empty and avoids a get at index -1 in addFirstParent.
        if (toconsider.size() > 0) {
            for (int i = branch.getOffset() - skipped; i < toIdx; i++) {
                CommitNode node = (CommitNode) toconsider.get(i);
                if (isMerge(node))
                    commits = walkAncestors(commits, repository, node, selection, visited);
            }

            // The last index of the range is its end furthest from the tip. That commit's first
            // parent is added, and if it lies on this branch's own slice, excludeParents removes
            // it again.
            commits = addFirstParent(commits, toconsider, toIdx - 1);
        }
        return commits;
    }

    private static Set addFirstParent(Set commits, List toconsider, int i) throws RepoException {
        CommitNode node = (CommitNode) toconsider.get(i);
        if (node.parentCount() > 0) {
            CommitNode first = node.getParent(0);
            commits.add(first);
        }
        return commits;
    }

    private static Set walkAncestors(Set commits, RepoContext repository, CommitNode node,
                                     PushableSliceMap selection, Set visited) throws RepoException {
        List parents = node.getParents();
        Check.check(parents.size() > 1);
        Stack stack = new Stack();
        // Index 0 is skipped because the first parent continues the branch itself; only merged-in
        // parents start the walk.
        for (int i = 1; i < parents.size(); i++) {
            CommitNode parent = (CommitNode) parents.get(i);
            stack.push(parent);
        }

        while (stack.size() > 0) {
            CommitNode cur = (CommitNode) stack.pop();
            // A commit on some selected slice is recorded but not expanded. A commit known to the
            // revision index ends that path without being recorded. Any other commit is recorded
            // and its parents are pushed.
            if (!commits.contains(cur)) {
                if (!isOnOtherBranch(selection, cur, visited)) {
                    if (isRefTip(repository, cur))
                        continue;
                    for (Iterator iterator = cur.getParents().iterator(); iterator.hasNext(); ) {
                        CommitNode parent = (CommitNode) iterator.next();
                        stack.push(parent);
                    }
                }
                commits.add(cur);
            }
        }

        return commits;
    }

    /**
     * Commits already in visited are off every slice, so the scan is skipped for them. Commits
     * that are on a slice are never added, so they are checked again each time.
     */
    private static boolean isOnOtherBranch(PushableSliceMap selection, CommitNode node, Set visited) {
        if (visited.contains(node))
            return false;
        for (Iterator<BranchName> iterator = selection.getSlices().iterator(); iterator.hasNext();) {
            BranchName name = iterator.next();
            List branchCommits = selection.getCommits(name);
            // contains relies on CommitNode.equals, which compares commit ids only.
            if (branchCommits.contains(node)) {
                return true;
            }
        }

        // Mark as visited.
        visited.add(node);

        // OK, not on any other branch.
        return false;
    }

    private static boolean isRefTip(RepoContext repository, CommitNode cur) throws RepoException {
        return repository.getRevisionIndex().loadCommit(cur.getCommitId()) != null;
    }

    private static boolean isMerge(CommitNode node) throws RepoException {
        return node.parentCount() > 1;
    }

}
