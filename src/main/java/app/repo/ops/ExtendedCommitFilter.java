/*
 * Extends CommitFilter.hasCommit with a fallback lookup in the repository's revision index.
 */
package app.repo.ops;

import java.util.Collection;

import app.soldevel.RepoContext;

import app.errors.RepoException;

/**
 * {@link CommitFilter} that additionally includes commits found in the lookup index. 
 */
public class ExtendedCommitFilter extends CommitFilter {

	public ExtendedCommitFilter(RepoContext repository) throws RepoException {
		super(repository);
	}

	public ExtendedCommitFilter(RepoContext repository, ObjectRef commit, ObjectRef parent, Collection mergeParents) throws RepoException {
		super(repository, commit, parent, mergeParents);
	}

	@Override
	public boolean hasCommit(ObjectRef commit) throws RepoException {
		if (super.hasCommit(commit)) {
			return true;
		}
		
		// Without a repository, only the base filter's answer counts.
		if (repository == null) {
			return false;
		}
		
		if (repository.getRevisionIndex().loadCommit(commit) == null) {
			return false;
		}
		
		// A commit found in the index is marked through the base class before true is reported.
		markCommit(commit);
		return true;
	}
}
