/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.io.Serializable;

/**
 * An error code together with the text that explains it and, where known, the exception that
 * caused it.
 */
public class SVNErrorMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SVNErrorCode errorCode;
    private final String message;
    private final Throwable cause;

    private SVNErrorMessage(SVNErrorCode errorCode, String message, Throwable cause) {
        this.errorCode = errorCode == null ? SVNErrorCode.UNKNOWN : errorCode;
        this.message = message;
        this.cause = cause;
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message, null);
    }

    public static SVNErrorMessage create(SVNErrorCode code, Throwable cause) {
        String text = cause == null ? null : cause.getMessage();
        if (text == null && cause != null) {
            text = cause.getClass().getName();
        }
        return new SVNErrorMessage(code, text, cause);
    }

    public SVNErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * The explaining text, or the code's own description when no text was given.
     */
    public String getMessage() {
        return message != null ? message : errorCode.getDescription();
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * The message in the form the command-line tools print ("svn: E160013: ..."); text that
     * already has that form is kept as it is.
     */
    public String getFullMessage() {
        String text = getMessage();
        if (text != null && text.startsWith("svn")) {
            return text;
        }
        return "svn: E" + errorCode.getCode() + ": " + text;
    }

    @Override
    public String toString() {
        return getFullMessage();
    }
}
