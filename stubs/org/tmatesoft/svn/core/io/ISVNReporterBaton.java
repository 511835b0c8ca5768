/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNException;

/**
 * Describes the client's state to a reporter when asked.
 */
public interface ISVNReporterBaton {

    void report(ISVNReporter reporter) throws SVNException;
}
