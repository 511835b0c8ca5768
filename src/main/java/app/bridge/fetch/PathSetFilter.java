/*
 * Accepts a visited path when its last segment is one of the names stored through addPath,
 * ignoring the branch and the file flag. For example, storing Makefile accepts src/Makefile.
 */
package app.bridge.fetch;

import java.util.HashSet;
import java.util.Set;

import app.soldevel.PathUtils;
import app.repo.ops.Branch;

public class PathSetFilter extends TraversalFilter
{
    private final Set paths = new HashSet();

    //--- SUPERCLASS INTERACE ---------------------------------------------------

    @Override
    public boolean accepts(final Branch xface, final String path, final boolean isFile) {
        return paths.contains(PathUtils.baseName(path));
    }

    public boolean addPath(final String path) {
        // Returns false when the same string is already stored.
        return paths.add(path);
    }

    public void clear() {
        paths.clear();
    }
}
