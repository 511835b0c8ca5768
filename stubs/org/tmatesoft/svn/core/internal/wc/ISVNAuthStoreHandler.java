/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.SVNAuthentication;

/**
 * Decides whether secrets may be written to disk unencrypted.
 */
public interface ISVNAuthStoreHandler {

    boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) throws SVNException;

    boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) throws SVNException;
}
