/*
 * A CommitStrategy whose apply throws AbortException on every call, whatever the parents.
 */
package app.repo.ops;

import app.soldevel.RepoContext;
import app.errors.AbortException;

import java.util.List;

class FailingMerger implements CommitStrategy {

	public void apply(RepoContext baseRepository, List parents)
			throws AbortException {
		throw new AbortException("Default merger: always fails");
	}
}
