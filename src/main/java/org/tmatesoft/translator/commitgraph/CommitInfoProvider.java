/*
 * Supplies NodeInfo for a graph node or a commit id, failing with RepoException.
 */
package org.tmatesoft.translator.commitgraph;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

public interface CommitInfoProvider
{

	public abstract NodeInfo getCommitInfo(DiffNode node) throws RepoException;

	public abstract NodeInfo loadCommitInfo(ObjectRef commitId) throws RepoException;
}
