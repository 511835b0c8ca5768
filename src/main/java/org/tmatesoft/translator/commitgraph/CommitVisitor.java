/*
 * Receives each commit's ref and pushed info from DiffBuilder.walkCommits.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;
import app.errors.RepoException;

public interface CommitVisitor {

    void visit(ObjectRef refName, PushedRef info) throws RepoException;

}
