package app.soldevel;

import app.errors.RepoException;
import app.history.graph.CommitList;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Lists the commits a merged commit brings into a merge commit: those reachable from it but not from
 * the merge's first parent.
 */
public class AncestryWalk {
	private final RepoContext context;
	private final RevCommit merge;

	public AncestryWalk(RepoContext context, RevCommit merge) {
		this.context = context;
		this.merge = merge;
	}

	/**
	 * The merge needs at least one parent, or getParent(0) fails. If merged is reachable from that
	 * parent, the list is empty.
	 */
	public CommitList walk(RevCommit merged) throws RepoException {
		CommitList result = new CommitList();
		RevWalk revWalk = new RevWalk(context.getRepository());
		try {
			// Both commits are parsed in this walk, because marks act on the walk's own commit
			// objects.
			revWalk.markStart(revWalk.parseCommit(merged));
			revWalk.markUninteresting(revWalk.parseCommit(merge.getParent(0)));
			for (RevCommit commit : revWalk) {
				result.add(commit);
			}
			return result;
		} catch (IOException e) {
			throw RepoException.wrap(e);
		} finally {
			// Disposed on failure as well, releasing the walk's reader.
			revWalk.dispose();
		}
	}
}
