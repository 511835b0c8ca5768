/*
 * Acts as a revision editor that holds nothing: every call returns a new empty property map or
 * path set, the handler is always NodeBinding.NONE, and both edit-completion calls do nothing.
 */
package app.git.attributes;

import app.repo.ops.Branch;

import java.util.HashSet;
import java.util.Set;

class EmptyCache implements RevisionEditor {
    public PropertyMap loadProperties(Branch branch, long revision) {
        return new PropertyMap();
    }

    public Set getEmptyPaths(Branch branch, long revision) {
        return new HashSet();
    }

    public NodeBinding getHandler(Branch branch) {
        return NodeBinding.NONE;
    }

    public void finishEdit() {
    }

    public void closeEdit() {
    }
}
