/*
 * Thin wrapper over a JGit RevWalk in which every method forwards to the one walk it holds. Start
 * marks, filter and sort set through it shape what iterator, nextCommit and first then return.
 * reset readies the walk for reuse, and close disposes it.
 */
package app.soldevel;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class CommitWalker2 implements Iterable {
    @Override
    public Iterator iterator() {
        return walk.iterator();
    }

    public CommitWalker2(RevWalk walk) {
        this.walk = walk;
    }

    public void setFilter(RevFilter filter) {
        walk.setRevFilter(filter);
    }

    public void markStart(RevCommit commit) throws IOException {
        walk.markStart(commit);
    }

    public void markStartAll(Collection commits) throws IOException {
        walk.markStart(commits);
    }

    public void markUninteresting(RevCommit commit) throws IOException {
        walk.markUninteresting(commit);
    }

    /**
     * Returns null once the walk is exhausted, as RevWalk.next does.
     */
    public RevCommit nextCommit() throws IOException {
        return walk.next();
    }

    public void sortWith(RevSort revSort) {
        walk.sort(revSort);
    }

    public void sortWithOrder(RevSort revSort, boolean b) {
        // The flag tells RevWalk whether to add this sort to the current set or remove it.
        walk.sort(revSort, b);
    }

    public void reset() {
        walk.reset();
    }

    public void close() {
        walk.dispose();
    }

    /**
     * Pulls from the shared walk through a new iterator, so it advances the walk rather than
     * peeking; null when no commit remains.
     */
    public RevCommit first() {
        Iterator it = walk.iterator();
        if (it.hasNext()) {
            return (RevCommit) it.next();
        }
        return null;
    }

    final RevWalk walk;
}
