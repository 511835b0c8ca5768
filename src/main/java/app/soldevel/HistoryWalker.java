/*
 * Finds where a commit's first-parent chain meets the first-parent chain of a starting commit. It
 * returns the commits that lie only on the new side, plus the meeting commit. The known list
 * begins with the starting commit and, because it is an instance field, keeps every commit added
 * to it across findBranchPoint calls. walkBack advances the two chains in turn, and each call
 * creates a RevWalk and releases it in a finally block.
 */
package app.soldevel;

import app.errors.RepoException;

import app.repo.ops.ObjectRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class HistoryWalker {
    private final RepoContext context;
    private final List knownCommits;

    public HistoryWalker(RepoContext context, RevCommit newFromCommit)  {
        this.context = context;
        this.knownCommits = new ArrayList();
        this.knownCommits.add(newFromCommit);
    }

    /**
     * A commit that is already known gives an empty group whose meeting point is the commit
     * itself, and no RevWalk is created.
     */
    public CommitGroup findBranchPoint(RevCommit commit) throws RepoException {
        if (isKnown(commit)) {
            return new CommitGroup(Collections.EMPTY_LIST, commit);
        }
        RevWalk revWalk = new RevWalk(context.getRepository());
        try {
            return walkBack(revWalk, commit);
        } finally {
            revWalk.release();
        }
    }

    private List getKnownCommits() {
        return this.knownCommits;
    }

    private boolean isKnown(RevCommit commit) {
        if (containsCommit(commit, getKnownCommits())) {
            return true;
        }
        return false;
    }

    private boolean containsCommit(RevCommit curCommit, List knownCommits) {
        return indexOfCommit(curCommit, knownCommits) != -1;
    }

    private int indexOfCommit(RevCommit curCommit, List knownCommits) {
        for (int i = 0; i < knownCommits.size(); ++i) {
            if (((ObjectId) knownCommits.get(i)).toObjectId().equals(curCommit.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The new side steps while it is no longer than the known side or the known side has reached a
     * root. Example: known [K] with K→A, new commit C→D→A; push becomes [C,D], then the known side
     * adds A, then D's parent A is known, so the result is ([C,D], A).
     */
    private CommitGroup walkBack(RevWalk revWalk, RevCommit prevCommit)  throws RepoException {
        final List pushCommits = new ArrayList();
        pushCommits.add(prevCommit);
        while (true) {
            if (hasParent(pushCommits)
                    && (pushCommits.size() <= getKnownCommits().size() || !hasParent(getKnownCommits()))) {
                final RevCommit curCommit = firstParent(revWalk, pushCommits);
                if (this.isKnown(curCommit)) {
                    return new CommitGroup(pushCommits, curCommit);
                }
                pushCommits.add(curCommit);
                continue;
            } else if (!hasParent(getKnownCommits())) {
                // Both chains have reached a root commit without meeting, so the group has no
                // meeting point.
                return new CommitGroup(pushCommits, null);
            } else {
                final RevCommit knownCommit = firstParent(revWalk, getKnownCommits());
                int i = indexOfCommit(knownCommit, pushCommits);
                // The known side reached a commit already walked on the new side; the commits
                // before index i form the group and the commit at i is the meeting point.
                if (i != -1) {
                    return new CommitGroup(pushCommits.subList(0, i), ((RevCommit) pushCommits.get(i)));
                } else {
                    knownCommits.add(knownCommit);
                }
            }
        }
    }

    private boolean hasParent(List commits) throws RepoException {
        // Both lists start with one commit and only grow, so this check holds on every call from
        // walkBack.
        Check.check(commits.size() != 0);
        return lastCommit(commits).getParentCount() > 0;
    }

    private RevCommit lastCommit(List commits) throws RepoException {
        return toRevCommit((ObjectId) commits.get(commits.size() - 1));
    }

    private RevCommit toRevCommit(ObjectId objectId) throws RepoException {
        if (objectId instanceof RevCommit) {
            return (RevCommit) objectId;
        }
        return context.parseCommit(ObjectRef.wrap(objectId));
    }

    private RevCommit firstParent(RevWalk revWalk, List commits) throws RepoException {
        // Only the first parent is followed, so merged-in side branches are never searched;
        // parseBody loads the parent so its own parents can be read on the next step.
        final RevCommit parent = lastCommit(commits).getParent(0);
        try {
            revWalk.parseBody(parent);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
        return parent;
    }
}
