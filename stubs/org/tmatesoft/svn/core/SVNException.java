/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Failure of a repository operation, described by an {@link SVNErrorMessage}.
 */
public class SVNException extends Exception {

    private static final long serialVersionUID = 1L;

    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        this(errorMessage, errorMessage == null ? null : errorMessage.getCause());
    }

    public SVNException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage == null ? null : errorMessage.getFullMessage(), cause);
        this.errorMessage = errorMessage == null ? SVNErrorMessage.create(SVNErrorCode.UNKNOWN, (String) null) : errorMessage;
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
