/*
 * Turns a commit id into a PushedRef by finding its locator in the repository's revision index and
 * then the remote entry for that locator; returns null when either lookup finds nothing.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.BranchLocator;
import app.soldevel.CommitEntry;
import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

public class PushedNodeFactory
		implements CommitLoader
{

	public PushedNodeFactory(RepoContext repository) {
		this.repository = repository;
	}

	public PushedRef loadCommit(ObjectRef commitId) throws RepoException {
		BranchLocator locator = repository.getRevisionIndex().loadCommit(commitId);
		if(locator == null)
			return null;
		CommitEntry commit = repository.findRemoteFor(locator);
		if(commit == null)
			return null;
		Branch tree = commit.getInfo();
		// The locator's minimal revision becomes the offset.
		long number = locator.getMinimalRevision();
		return new PushedRef(tree, number);
	}

	private final RepoContext repository;
}
