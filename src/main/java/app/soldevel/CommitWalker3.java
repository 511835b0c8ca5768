/*
 * Collects the settings for a JGit commit walk over the configured repository: start commits
 * pushed by addStart or addCommit, a RevFilter and a first-parent switch. open hands this object
 * to a new CommitWalkCursor, which can read these package-visible fields. close disposes the
 * RevWalk that addStart uses to look up commits.
 */
package app.soldevel;

import app.repo.ops.ObjectRef;
import app.svn.log.CommitCursor;
import app.svn.log.CommitHistory;

import java.util.Stack;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class CommitWalker3 implements CommitHistory {

    final RevWalk walker;
    final Stack pending;
    RevFilter filter;
    boolean firstParentOnly;

    public CommitWalker3(RepoContext config) {
        walker = new RevWalk(config.getRepository());
        pending = new Stack();
        filter = RevFilter.NONE;
        firstParentOnly = false;
    }

    @Override
    public CommitCursor open() {
        return new CommitWalkCursor(this);
    }

    public void setFilter(RevFilter filter) {
        this.filter = filter;
    }

    public void setFirstParentOnly(boolean v) {
        firstParentOnly = v;
    }

    public void addStart(ObjectRef commitId) {
        pending.add(walker.lookupCommit(commitId.getObjectId()));
    }

    public void addCommit(RevCommit commit) {
        pending.add(commit);
    }

    public void close() {
        walker.dispose();
    }

}
