/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Told by a client which revisions of which paths it has, before an update, switch or status.
 * Paths are relative to the target of the operation; the first call sets the path "".
 */
public interface ISVNReporter {

    void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) throws SVNException;

    void deletePath(String path) throws SVNException;

    /**
     * The client has the path as it is at the given URL and revision.
     */
    void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty)
            throws SVNException;

    /**
     * SVNKit's reporter also declares abortReport, absent here.
     */
    void finishReport() throws SVNException;
}
