/*
 * Forward-only cursor whose steps may fail with RepoException.
 */
package app.svn.log;

import app.errors.RepoException;

public interface CommitCursor {
	boolean hasNext() throws RepoException;

	Object next() throws RepoException;
}
