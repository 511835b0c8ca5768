/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A user name with its password.
 */
public class SVNPasswordAuthentication extends SVNAuthentication {

    private final String password;

    public SVNPasswordAuthentication(String userName, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.PASSWORD, userName, storageAllowed, url, partial);
        this.password = password == null ? "" : password;
    }

    public String getPassword() {
        return password;
    }
}
