/*
 * Accepts any path whose last segment is exactly .gitattributes, at any depth.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;
import app.soldevel.PathUtils;

class GitAttributesFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return ".gitattributes".equals(PathUtils.baseName(path));
    }
}
