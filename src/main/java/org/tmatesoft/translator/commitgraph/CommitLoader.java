/*
 * Looks up pushed info for one commit id; the walk and DiffResolver call it.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;
import app.errors.RepoException;

public interface CommitLoader {

    PushedRef loadCommit(ObjectRef commitId) throws RepoException;

}
