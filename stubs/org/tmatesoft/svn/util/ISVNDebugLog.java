/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Receives the debug output of repository operations.
 */
public interface ISVNDebugLog {

    void logError(SVNLogType logType, String message);

    void logError(SVNLogType logType, Throwable th);

    void logSevere(SVNLogType logType, String message);

    void logSevere(SVNLogType logType, Throwable th);

    void logFine(SVNLogType logType, Throwable th);

    void logFine(SVNLogType logType, String message);

    void logFiner(SVNLogType logType, Throwable th);

    void logFiner(SVNLogType logType, String message);

    void logFinest(SVNLogType logType, Throwable th);

    void logFinest(SVNLogType logType, String message);

    void log(SVNLogType logType, Throwable th, Level level);

    void log(SVNLogType logType, String message, Level level);

    void log(SVNLogType logType, String message, byte[] data);

    InputStream createLogStream(SVNLogType logType, InputStream in);

    OutputStream createLogStream(SVNLogType logType, OutputStream out);

    OutputStream createOutputLogStream();

    OutputStream createInputLogStream();

    void flushStream(Object stream);
}
