/*
 * Accepts any path whose last segment is .git, whether it is a file or a directory.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;
import app.soldevel.PathUtils;

class GitDirFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return ".git".equals(PathUtils.baseName(path));
    }
}
