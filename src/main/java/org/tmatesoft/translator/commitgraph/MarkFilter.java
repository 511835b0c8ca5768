/*
 * A JGit RevFilter that accepts every commit and serves as a hook. The first time a commit passes,
 * the owner's filters are attached to it and the flag is set, so later passes and walk restarts
 * skip that work. The cast holds because CommitGraphWalk creates every commit.
 */
package org.tmatesoft.translator.commitgraph;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

class MarkFilter extends RevFilter {

    private final RevFlag flag;
    final CommitIterator owner;

    MarkFilter(CommitIterator owner, RevFlag flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public boolean include(RevWalk walker, RevCommit cmit) {
        if (!cmit.has(flag)) {
            CommitNodeBuilder nodeBuilder = (CommitNodeBuilder) cmit;
            nodeBuilder.attachAttributes(owner.filters);
            nodeBuilder.add(flag);
        }
        return true;
    }

    @Override
    public boolean requiresCommitBody() {
        return true;
    }

    /**
     * Returns itself; the only per-commit state lives in the flag on each commit.
     */
    @Override
    public RevFilter clone() {
        return this;
    }

}
