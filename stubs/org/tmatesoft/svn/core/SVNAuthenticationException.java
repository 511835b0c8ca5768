/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Raised when no acceptable credentials could be found or the server rejected them.
 */
public class SVNAuthenticationException extends SVNException {

    private static final long serialVersionUID = 1L;

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }

    public SVNAuthenticationException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
