/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Hands out repository sessions, reusing them where allowed.
 */
public interface ISVNRepositoryPool {

    /**
     * A session at the URL; with mayReuse, a pooled session for the same server may be moved
     * there instead of opening a new one.
     */
    SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException;

    void setAuthenticationManager(ISVNAuthenticationManager authManager);

    void dispose();
}
