/*
 * Maps a branch at a revision to refs/svn-attic/svn/<name>/<revision>. For example, "trunk" at 7
 * gives refs/svn-attic/svn/trunk/7, and an empty name becomes "git-svn".
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;

class PlainResolver implements RevisionResolver {

	public BranchName resolve(final Layout layout, final Branch branch, final long revision) {
		final String detectedName= layout.toBranchName(branch.getPath());

		return BranchName.fromFullName("refs/svn-attic/svn/" + (detectedName.length() == 0 ? "git-svn" : detectedName) + "/" + revision);
	}

}
