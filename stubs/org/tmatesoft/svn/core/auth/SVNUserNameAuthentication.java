/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A user name alone, as used for the author of commits to local repositories.
 */
public class SVNUserNameAuthentication extends SVNAuthentication {

    public SVNUserNameAuthentication(String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.USERNAME, userName, storageAllowed, url, partial);
    }
}
