/*
 * Matches configured BranchEntry remotes against one repository root URL and maps a remote's URL
 * onto a branch of that remote's layout. The constructor strips user info from the root once, so
 * every comparison uses a credential-free URL; the revision and path are only stored, and
 * setRevision may change the revision later.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.Branch;
import app.repo.ops.SvnUrl;

import java.util.Collection;
import java.util.Iterator;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class BranchLocator implements RemoteResolver {

	private SvnUrl repoRoot;
	private long revision;
	private String path;

	public BranchLocator(SvnUrl svnPath, long revision, String branchPath) throws ConfigException {
		super();
		this.repoRoot = svnPath.withoutUserInfo();
		this.revision = revision;
		this.path = branchPath;
	}

	/**
	 * Returns the first entry, in the collection's iteration order, whose effective URL minus user
	 * info SVNPathUtil.isWithinBasePath places inside the root URL, or null when none does, an
	 * empty collection included.
	 */
	public BranchEntry selectRemote(Collection remotes) throws ConfigException {
		String baseUrl = this.repoRoot.toString();

		for (Iterator it = remotes.iterator(); it.hasNext();) {
			BranchEntry e = (BranchEntry) it.next();

			if (SVNPathUtil.isWithinBasePath(e.getEffectiveUrl().withoutUserInfo().toString(), baseUrl)) {
				return e;
			}
		}

		return null;
	}

	public SvnUrl describeRemote(BranchEntry entry) {
		return this.getRepoRoot();
	}

	public Branch branchOf(BranchEntry entry) throws ConfigException {
		String remote = entry.getEffectiveUrl().getPath();
		String local = getRepoRoot().getPath();

		// compare both paths without their leading slash
		if (remote.startsWith("/")) { //$NON-NLS-1$
			remote = PathUtils.stripLeadingSlash(remote);
		}
		if (local.startsWith("/")) { //$NON-NLS-1$
			local = PathUtils.stripLeadingSlash(local);
		}

		// Only when SVNPathUtil.isAncestor accepts the pair is the root's path made relative to
		// the entry's path and looked up in the entry's layout; otherwise, or when the layout has
		// no matching spec, the result is null.
		if (SVNPathUtil.isAncestor(remote, local)) {

			String relative = PathUtils.relativize(remote, local);
			return entry.getBranchConfig().findSpecForBranchPath(relative);
		}

		return null;
	}

	public SvnUrl getRepoRoot() {
		return repoRoot;
	}

	public long getMinimalRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getPath() {
		return path;
	}
}
