/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Raises errors: logs them and throws the exception type that fits the code.
 */
public final class SVNErrorManager {

    private SVNErrorManager() {
    }

    public static void error(SVNErrorMessage err, Throwable cause, SVNLogType logType) throws SVNException {
        SVNErrorMessage message = err == null ? SVNErrorMessage.create(SVNErrorCode.UNKNOWN, cause) : err;
        SVNException exception;
        if (message.getErrorCode().equals(SVNErrorCode.CANCELLED)) {
            exception = new SVNCancelException(message);
        } else if (message.getErrorCode().isAuthentication()) {
            exception = new SVNAuthenticationException(message, cause);
        } else {
            exception = new SVNException(message, cause);
        }
        if (cause != null && exception.getCause() == null) {
            exception.initCause(cause);
        }
        SVNDebugLog.getDefaultLog().logFine(logType == null ? SVNLogType.DEFAULT : logType, exception);
        throw exception;
    }
}
