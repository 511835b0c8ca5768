/*
 * Walks commit history from a stack of pending commits shared with the walker state and returns
 * the next commit the filter accepts. A seen set stops any commit from being pushed twice, so
 * merges that reach one ancestor by two paths visit it once. Parents are pushed only after their
 * child is rejected by the filter.
 */
package app.soldevel;

import app.svn.log.CommitCursor;
import app.errors.RepoException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;

class CommitWalkCursor implements CommitCursor
{
	private final Set seen;
	final CommitWalker3 state;

	CommitWalkCursor(CommitWalker3 state)
	{
		this.state = state;
		// Seeded with the starting commits so a walk that reaches one of them again does not push
		// it a second time.
		seen = new HashSet<>(state.pending);
	}

	@Override
	public boolean hasNext()
	{
		return state.pending.size() > 0;
	}

	@Override
	public RevCommit next()
			throws RepoException
	{
		if (state.pending.size() == 0) {
			return null;
		}

		try {
			while (state.pending.size() > 0) { //iterate till next matching
				// pending is used as a stack, so the walk is depth-first: the last parent pushed
				// is examined next.
				RevCommit c = (RevCommit) state.pending.pop();

				seen.add(c);

				// The body must be parsed before the filter can inspect the commit's message or
				// headers.
				state.walker.parseBody(c);

				if (state.filter.include(state.walker, c)) {

					return c;
				}

				for (RevCommit parent : c.getParents()) {
					if (!seen.contains(parent)) {
						seen.add(parent);
						state.pending.push(parent);
					}
					// In first-parent mode only the first parent is considered; further parents
					// are never pushed.
					if (state.firstParentOnly) {
						break;
					}
				}

				if (state.firstParentOnly) {
					return c;
				}

				// Each run of consecutive non-matching commits is consumed by this loop.
			}
			// The stack emptied without any commit passing the filter.
			return null;
		}
		catch (IOException e) {
			throw RepoException.wrap(e);
		}
	}
}
