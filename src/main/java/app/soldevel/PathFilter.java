/*
 * A TreeFilter base that reports the entries a subclass matches and does not exclude. Every other
 * directory is entered by hand instead of asking for a recursive walk.
 */
package app.soldevel;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public abstract class PathFilter extends TreeFilter {
    protected abstract boolean matchesPath(TreeWalk treeWalk);

    protected abstract boolean isExcluded(TreeWalk treeWalk);

    @Override
    public boolean include(TreeWalk walker) throws IOException {
        if (matchesPath(walker) && !isExcluded(walker))
            return true;
        if (walker.getFileMode(0).equals(FileMode.TREE))
            walker.enterSubtree();
        return false;
    }

    @Override
    public boolean shouldBeRecursive() {
        return false;
    }

    @Override
    public TreeFilter clone() {
        // The same instance serves every clone, so any state a subclass keeps is shared.
        return this;
    }
}
