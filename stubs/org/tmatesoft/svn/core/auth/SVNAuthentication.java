/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Credentials of one kind ("svn.simple", "svn.ssh", "svn.username",
 * "svn.ssl.client-passphrase") for a user, optionally bound to a URL.
 */
public class SVNAuthentication {

    private final String kind;
    private final String userName;
    private final boolean storageAllowed;
    private final SVNURL url;
    private final boolean partial;

    protected SVNAuthentication(String kind, String userName, boolean storageAllowed, SVNURL url, boolean partial) {
        this.kind = kind;
        this.userName = userName;
        this.storageAllowed = storageAllowed;
        this.url = url;
        this.partial = partial;
    }

    public String getKind() {
        return kind;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isStorageAllowed() {
        return storageAllowed;
    }

    public SVNURL getURL() {
        return url;
    }

    public boolean isPartial() {
        return partial;
    }

    @Override
    public String toString() {
        return kind + " for " + userName + (url != null ? " at " + url : "");
    }
}
