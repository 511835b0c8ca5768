/*
 * TreeBuilder for exactly two trees, where tree 0 can be read at a path's earlier location. On a
 * recursive step, if the current path is a key in renamedPaths, tree 0's child cursor is built by
 * walking a copy of tree 0 down the mapped path instead of taking the default child. Tree 1 always
 * uses the default.
 */
package app.walk.rename;

import app.errors.RepoException;
import app.repo.tree.EditContext;
import app.repo.tree.TreeBuilder;

import java.io.IOException;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;

public class RenameAwareWalker extends TreeBuilder
{
    private final Map renamedPaths;

    public RenameAwareWalker(Map renamedPaths)
    {
        this.renamedPaths = renamedPaths;
    }

    public void build()
        throws RepoException, IOException, SVNException
    {
        // The two-tree rule is enforced only when build runs.
        if (getCount() != 2)
            throw new RepoException("Rename aware treewalk works for 2 trees only");
        else
            super.build();
    }

    protected EditContext getChildCursor(int index, boolean recursive)
        throws RepoException
    {
        if (index == 1)
            return super.getChildCursor(1, recursive);
        String renamedPath = (String)renamedPaths.get(path);
        if (renamedPath != null && recursive)
            return getRenamedTree(0, renamedPath);
        else
            return super.getChildCursor(0, recursive);
    }

    private EditContext getRenamedTree(int index, String path)
        throws RepoException
    {
        EditContext base = ((EditContext)entries.get(index)).copy();
        return resolvePath(base, path);
    }

    private EditContext resolvePath(EditContext base, String path)
        throws RepoException
    {
        EditContext walker = base;
        // Example: for "a/b", the name is set to a and that child is entered, then the same is
        // repeated with b on the new cursor. Clearing the name after each step leaves the previous
        // cursor with no name selected.
        String elements[] = path.split("/");
        for (int i = 0; i < elements.length; i++)
        {
            walker.setName(elements[i]);
            EditContext next = walker.enterChild();
            walker.setName(null);
            walker = next;
        }

        return walker;
    }
}
