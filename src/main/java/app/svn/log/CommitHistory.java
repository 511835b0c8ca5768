/*
 * Supplies a CommitCursor from open, which may fail with RepoException.
 */
package app.svn.log;

import app.errors.RepoException;

public interface CommitHistory {
	CommitCursor open() throws RepoException;
}
