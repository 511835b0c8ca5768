/*
 * Records which branch names an edit pass touched. visit maps a name to null, visitCopy maps it to
 * its copy source ref, and a later visit of the same name replaces the earlier entry. getRefNames
 * gives a read-only view of the names, and getRefTarget returns null both for plain visits and for
 * unknown names.
 */
package app.soldevel;

import app.bridge.fetch.EditDriver;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RefMap implements EditDriver {

    private final Map refTargets;

    public RefMap() {
        refTargets = new HashMap();
    }

    public void visit(RepoContext config, BranchName branchName) {
        refTargets.put(branchName, null);
    }

    public void visitCopy(RepoContext config, BranchName branchName, ObjectRef ref, boolean targetInRemote) {
        refTargets.put(branchName, ref);
    }

    public Set getRefNames() {
        return Collections.unmodifiableSet(refTargets.keySet());
    }

    public ObjectRef getRefTarget(BranchName branchName) {
        return (ObjectRef)refTargets.get(branchName);
    }

}
