/*
 * Accepts a visited path only when its last segment is exactly .gitignore. The branch and the file
 * flag are ignored, so a directory with that name is accepted too.
 */
package app.bridge.fetch;

import app.soldevel.PathUtils;
import app.repo.ops.Branch;

class GitignoreFilter extends TraversalFilter
{
    //--- SUPERCLASS INTERFACE --------------------------------------------------

    @Override
    public boolean accepts(final Branch xface, final String path, final boolean isFile) {
        final String base = PathUtils.baseName(path);
        return (".gitignore".equals(base));
    }
}
