/*
 * Base revision editor that fixes the handler to NodeBinding.NONE for every branch.
 */
package app.git.attributes;

import app.repo.ops.Branch;

public abstract class NullHandlerCache implements RevisionEditor {
    public NodeBinding getHandler(Branch branch) {
        return NodeBinding.NONE;
    }
}
