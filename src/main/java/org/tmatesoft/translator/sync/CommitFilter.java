/*
 * A JGit revision filter used only for its side effect: every commit the walk offers is kept, and
 * each non-null one that the walker's matches check accepts goes to the handler.
 */
package org.tmatesoft.translator.sync;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

class CommitFilter extends RevFilter {

    final HistoryWalker walker;
    private final CommitHandler handler;

    CommitFilter(HistoryWalker walker, CommitHandler handler) {
        this.walker = walker;
        this.handler = handler;
    }

    @Override
    public boolean include(RevWalk walk, RevCommit cmit) {
        if (cmit != null && walker.matches(cmit)) {
            handler.handle(cmit);
        }
        // Returning true for all commits means no history is pruned from the walk itself.
        return true;
    }

    @Override
    public boolean requiresCommitBody() {
        return true;
    }

    @Override
    public RevFilter clone() {
        return this;
    }

}
