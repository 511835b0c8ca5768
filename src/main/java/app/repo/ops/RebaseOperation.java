/*
 * Rewriting first builds a plan. It walks back from the rebased commit until it reaches a commit
 * already on the target's list, pairs trailing commits whose trees are equal, and links every
 * remaining old commit to every remaining target commit. A CommitOperation2 then applies the plan.
 * When the walk finds nothing to move, the branch is simply reset onto the target tree. Any
 * RevWalk is disposed even when planning fails.
 */
package app.repo.ops;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.svn.log.CommitCursor;
import app.errors.AbortException;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Rebases one branch onto another, first by rewriting its commits and,
 * if that is aborted, by a plain "git rebase".
 */
public class RebaseOperation {
    private final RepoContext repository;

    private final FetchOptions handler;

    public RebaseOperation(RepoContext repository, FetchOptions handler) {
        this.repository = repository;
        this.handler = handler;
    }

    /**
     * Falls back to "git rebase" only when the commit-rewriting path throws AbortException; any
     * other RepoException propagates. A null rebasingRef means BranchName.HEAD.
     */
    public void rebase(BranchName rebasingRef, BranchName fixedRef) throws RepoException {
        if (rebasingRef == null) {
            rebasingRef = BranchName.HEAD;
        }
        try {
            rebaseReplacingCommits(rebasingRef, fixedRef);
        } catch (AbortException e) {
            Check.getLogger().warn("Rebase with replace-commit failed: " + e.getMessage() + "; trying to perform \"git rebase\"", e);
            rebaseByGit(rebasingRef, fixedRef);
        }
    }


    private void rebaseByGit(BranchName from, BranchName to) throws RepoException {
        // No upstream is passed when the last entry of the rebased branch's commit list is absent
        // from the target's commit list.
        ObjectRef upstream = isUpToDate(from, to)
                ? null
                : repository.findBlob(to);


        handler.rebase(repository,
                new RevisionTarget(from),
                upstream,
                repository.findBlob(to));
    }

    /**
     * Three outcomes: a plan is applied, there is nothing to move and the branch is reset onto the
     * target tree, or an AbortException sends the caller to the git fallback.
     */
    private void rebaseReplacingCommits(BranchName from, BranchName to) throws RepoException {
        RevCommit fromCommit = BranchResolver.commitOf(repository, from);
        RevCommit toCommit = BranchResolver.commitOf(repository, to);
        Request request = buildPlan(fromCommit, toCommit);
        if (request != null) {
            applyPlan(request);
        } else {
            resetOntoTarget(from, to);
        }

    }

    private void applyPlan(Request request) throws RepoException {
        CommitOperation2 commitOperation = new CommitOperation2(repository, request, handler);
        commitOperation.setHook(new TagCommitRewriter(repository, handler, null));
        commitOperation.setRetainState(true);
        commitOperation.perform(ProgressMonitor.DEFAULT);
    }

    private void resetOntoTarget(BranchName from, BranchName to) throws RepoException {
        ObjectRef sha = repository.findBlob(to);
        handler.initialize(repository);
        RefUpdateOp.applyTreeWithCallback(repository, from, new RevisionTarget(sha), handler);
    }

    private Request buildPlan(RevCommit tip, RevCommit head) throws RepoException {
        RevWalk parser = new RevWalk(repository.getRepository());
        try {
            return buildPlanWithWalk(tip, head, parser);
        } finally {
            parser.dispose();
        }
    }

    /**
     * destination holds the target's commits. The walk collects old commits until the first one
     * already in destination, which becomes newBase; if none matches, every walked commit is
     * collected and newBase stays null.
     */
    private Request buildPlanWithWalk(RevCommit tip, RevCommit head, RevWalk parser) throws RepoException {
        List<RevCommit> destination = BranchResolver.listCommitEntries(repository, head);
        RevCommit newBase = null;
        List<RevCommit> old = new ArrayList<RevCommit>();
        for (CommitCursor cursor = BranchResolver.newCommitIterator(parser, tip); cursor.hasNext();) {
            RevCommit commit = (RevCommit) cursor.next();
            if (containsCommit(destination, commit)) {
                newBase = commit;
                break;
            } else {
                old.add(commit);
            }
        }

        // all required commits have been collected

        destination = truncateAt(destination, newBase);

        // destination now keeps only the entries before newBase, which is a subList view when
        // newBase is found.
        return buildPlanFromLists(old, destination, newBase);
    }

    private Request buildPlanFromLists(List<RevCommit> old, List<RevCommit> destination, RevCommit newBase) throws RepoException {
        Request request = newPlan();
        // With no old commits, the caller falls back to resetting onto the target.
        if (isEmpty(old)) {
            return null;
        }

        // baseCommit is captured before prefix matching, so it keeps the original last old commit
        // even if matching later removes it.
        RevCommit baseCommit = (RevCommit) Check.requireNonNull(lastOrNull(old));
        if (!hasNoParents(baseCommit)) {
            // A root commit skips tree matching and is always squashed by addBaseChain.
            matchCommonPrefix(old, destination, request);

            if (isEmpty(old)) {
                // nothing to do
                return null;
            }
        }
        RevCommit oldCommit = old.get(0);

        // When truncation left destination empty, newBase is the target; requireNonNull fails if
        // that is null too.
        RevCommit onto = Check.requireNonNull(
                destination.size() == 0 ? newBase : destination.get(0));

        // baseCommit - a commit from the first list
        // onto - a commit from the second list
        setupPlan(request, destination, oldCommit);

        addBaseChain(baseCommit, onto, request);

        addEdges(request, old, destination);

        return request;
    }

    /**
     * Every old commit is linked to every destination commit, so 3 old and 2 destination commits
     * give 6 relink calls.
     */
    private void addEdges(Request request, List<RevCommit> old, List<RevCommit> destination) {
        List<RevCommit> sources = old;
        List<RevCommit> destinations = destination;
        for (RevCommit left : sources) {
            ObjectRef newCommit = ObjectRef.wrap(left.getId());

            for (RevCommit right : destinations) {
                request.relink(newCommit, ObjectRef.wrap(right.getId()));
            }
        }
    }

    private boolean isEmpty(List<RevCommit> old) {
        return old.size() == 0;
    }

    private Request newPlan() {
        return new CommitMap();
    }

    private void setupPlan(Request request, List<RevCommit> destination, RevCommit oldCommit) throws RepoException {
        addCommits(request, destination);
        request.setLock(repository.resolveBranchAlias(BranchName.HEAD));
        request.addCommit(ObjectRef.fromNonZero(oldCommit));
    }

    private void addCommits(Request request, List<RevCommit> commits) {
        for (RevCommit newCommit : commits) {
            request.addCommit(ObjectRef.fromNonZero(newCommit));
        }
    }

    private void addBaseChain(RevCommit baseCommit, RevCommit onto, Request request) {
        // a root commit is squashed, otherwise its parent is picked
        if (!hasNoParents(baseCommit)) {
            addPickStep(request, baseCommit.getParent(0), onto);
        } else {
            addSquashStep(request, baseCommit, onto);
        }
    }

    /**
     * Reads the last entry of the rebased branch's commit list and reports whether the target's
     * commit list lacks it; a commit with an empty list fails requireNonNull.
     */
    private boolean isUpToDate(BranchName tip, BranchName head) throws RepoException {
        RevCommit tipCommit = BranchResolver.commitOf(repository, tip);
        RevCommit oldBase = (RevCommit) Check.requireNonNull(lastOrNull(BranchResolver.listCommitEntries(repository, tipCommit)));
        RevCommit target = BranchResolver.commitOf(repository, head);
        return !containsCommit(BranchResolver.listCommitEntries(repository, target), oldBase);
    }

    private boolean hasNoParents(RevCommit baseCommit) {
        return baseCommit.getParentCount() == 0;
    }

    /**
     * Both lists are shrunk from their ends while the last entries share a tree. Removing from a
     * subList view also removes from its backing list.
     */
    private void matchCommonPrefix(List<RevCommit> old, List<RevCommit> destination, Request request) {
        // pair up commits with equal trees from the old and new lists, starting from the bottom
        while (true) {
            RevCommit baseCommit = (RevCommit) lastOrNull(old);
            RevCommit onto = (RevCommit) lastOrNull(destination);
            if (baseCommit != null && onto != null && sameTree(baseCommit, onto)) {
                addPickStep(request, baseCommit, onto);
                old.remove(baseCommit);
                destination.remove(onto);
            } else {
                break;
            }
        }
    }

    private void addPickStep(Request request, RevCommit old, RevCommit newest) {
        request.link(
                ObjectRef.fromNonZero(old.getId()),
                ObjectRef.fromNonZero(newest.getId()));
    }

    private void addSquashStep(Request plan, RevCommit old, RevCommit newest) {
        plan.replace(
                ObjectRef.fromNonZero(old.getId()),
                ObjectRef.fromNonZero(newest.getId()));
    }

    /**
     * If commit is null or absent, the list is returned unchanged. Otherwise a view of the entries
     * before it is returned: index 2 keeps the first two entries.
     */
    private List truncateAt(List seq, RevCommit commit) {
        // keep only the elements before `commit`
        if (commit == null) {
            return seq;
        }
        int index = indexOfCommit(seq, commit);
        if (index == -1) {
            return seq;
        } else {
            return seq.subList(0, index);
        }
    }

    /**
     * Searches a commit `commit` in the revision list, returns its index or -1.
     */
    private int indexOfCommit(List seq, RevCommit commit) {
        int index = 0;
        for (; index < seq.size(); index++) {
            RevCommit item = (RevCommit) seq.get(index);
            if (sameId(item, commit)) {
                return index;
            }
        }
        return -1;
    }

    private boolean containsCommit(List seq, RevCommit searching) {
        for (Object o : seq) {
            if (sameId((RevCommit) o, searching)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Commits are compared by object id, so equal-content commits with different ids count as
     * different.
     */
    private boolean sameId(RevCommit commit1, RevCommit commit2) {
        return commit1.getId().equals(commit2.getId());
    }

    private boolean sameTree(RevCommit commit1, RevCommit commit2) {
        return commit1.getTree().getId().equals(commit2.getTree().getId());
    }

    /**
     * Returns null for an empty list, which the callers either check for or reject with
     * requireNonNull.
     */
    private Object lastOrNull(List seq) {
        return seq.size() == 0 ? null : seq.get(seq.size() - 1);
    }
}
