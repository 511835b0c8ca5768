/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;

/**
 * The HTTP proxy to use for one repository.
 */
public interface ISVNProxyManager {

    String getProxyHost();

    int getProxyPort();

    String getProxyUserName();

    String getProxyPassword();

    void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage);
}
