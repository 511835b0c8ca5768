/*
 * Stops a commit while the ResetTask finds an svn submodule's status not ok, throwing with the
 * submodule's name and path.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.ExternalDefinition;
import app.errors.RepoException;

class SubmoduleCommitCheck implements SubmoduleReinitHandler {
	final ResetTask pool;
	
	SubmoduleCommitCheck(ResetTask pool) {
		this.pool = pool;
	}
	
	public void handle(SubmoduleStatus result, ExternalDefinition lib,
			SvnUrl url) throws RepoException {
		// A null result is rejected before the status is checked.
		Check.requireNonNull(result);
		if (!pool.isStatusOk(result)) {
			throw new RepoException("svn submodule \"" + lib.getName()
					+ "\" at " + lib.getPath()
					+ " needs update, cannot perform commit");
		}
	}
}
