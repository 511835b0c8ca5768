/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * A source of credentials that an authentication manager asks when its own run out.
 */
public interface ISVNAuthenticationProvider {

    /**
     * Credentials of the kind for the realm, or null when this provider has none (more). The
     * previous credentials are those handed out last for the same request, null at first.
     */
    SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                  SVNAuthentication previousAuth, boolean authMayBeStored) throws SVNException;
}
