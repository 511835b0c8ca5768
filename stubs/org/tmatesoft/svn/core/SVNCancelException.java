/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Raised when an operation was cancelled, by a canceller or by the user declining to go on.
 */
public class SVNCancelException extends SVNException {

    private static final long serialVersionUID = 1L;

    public SVNCancelException() {
        this(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Operation cancelled"));
    }

    public SVNCancelException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
