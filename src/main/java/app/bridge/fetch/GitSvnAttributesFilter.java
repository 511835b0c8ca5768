/*
 * Accepts any path starting with .gitsvnattributes, including longer names that share that prefix.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;

class GitSvnAttributesFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return path.startsWith(".gitsvnattributes");
    }
}
