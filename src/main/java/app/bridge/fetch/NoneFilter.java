/*
 * Traversal filter that rejects every path, whatever the branch or kind.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;

class NoneFilter
extends TraversalFilter {

    @Override
    public boolean accepts (Branch b, String path, boolean isDir) {
        return false;
    }
}
