/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Receives the revisions of a history query one at a time.
 */
public interface ISVNLogEntryHandler {

    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}
