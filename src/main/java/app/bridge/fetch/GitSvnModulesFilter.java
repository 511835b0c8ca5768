/*
 * Accepts only the exact path .gitsvnextmodules; nested paths and the isDir flag are not
 * considered.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;

class GitSvnModulesFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return ".gitsvnextmodules".equals(path);
    }
}
