/*
 * Acts as a RevWalk filter that keeps a commit only when the repository's revision index finds an
 * entry for it.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * Includes the commits that are mapped to an SVN revision.
 */
public class CommitFilter extends RevFilter {
	private final RepoContext context;

	public CommitFilter(RepoContext context) {
		this.context = context;
	}

	@Override
	public boolean include(RevWalk walker, RevCommit commit) throws IOException {
		try {
			return context.getRevisionIndex().loadCommit(ObjectRef.fromNonZero(commit)) != null;
		} catch (RepoException e) {
			// include may only throw IOException, so the RepoException is wrapped.
			throw new IOException(e);
		}
	}

	@Override
	public RevFilter clone() {
		// The filter holds only a final context and no per-walk state, so one instance is shared
		// instead of copied.
		return this;
	}
}
