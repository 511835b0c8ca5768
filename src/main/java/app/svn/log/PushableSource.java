/*
 * Source whose open returns a LogIterator, so read items can be pushed back.
 */
package app.svn.log;

import app.errors.RepoException;

public interface PushableSource extends CommitHistory {
	@Override
	LogIterator open() throws RepoException;
}
