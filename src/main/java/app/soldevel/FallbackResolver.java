/*
 * Maps a branch at a revision to a ref under refs/remotes/attic. For example, layout name "trunk"
 * at revision 12 gives refs/remotes/attic/trunk@12, and an empty name becomes "git-svn".
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;

class FallbackResolver implements RevisionResolver {

	public BranchName resolve(final Layout layout, final Branch branch, final long revision) {
		return createAtticRef(readRepoName(layout, branch), revision);
	}


	private String readRepoName(final Layout layout, final Branch branch) {
		return layout.toBranchName(branch.getPath());
	}

	private BranchName createAtticRef(final String repoName, final long rev) {
		return BranchName.fromFullName("refs/remotes/attic/" + (repoName.length() == 0 ? "git-svn" : repoName) + "@" + rev);
	}

}
