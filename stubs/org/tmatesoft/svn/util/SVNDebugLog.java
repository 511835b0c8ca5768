/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.util;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the debug log that repository operations write to. Until one is set, messages go to
 * the java.util.logging logger named "svn".
 */
public final class SVNDebugLog {

    private static volatile ISVNDebugLog defaultLog;

    private SVNDebugLog() {
    }

    public static void setDefaultLog(ISVNDebugLog log) {
        defaultLog = log;
    }

    public static ISVNDebugLog getDefaultLog() {
        ISVNDebugLog log = defaultLog;
        if (log == null) {
            synchronized (SVNDebugLog.class) {
                if (defaultLog == null) {
                    defaultLog = new JavaLoggingLog();
                }
                log = defaultLog;
            }
        }
        return log;
    }

    private static final class JavaLoggingLog extends SVNDebugLogAdapter {

        /**
         * This stub sends every log type to the single logger "svn", whereas SVNKit's default log
         * picks a separate logger for each type, such as network or working copy.
         */
        private final Logger logger = Logger.getLogger("svn");

        @Override
        public void log(SVNLogType logType, Throwable th, Level level) {
            if (th != null && logger.isLoggable(level)) {
                logger.log(level, "[" + logType + "] " + th.getMessage(), th);
            }
        }

        @Override
        public void log(SVNLogType logType, String message, Level level) {
            if (logger.isLoggable(level)) {
                logger.log(level, "[" + logType + "] " + message);
            }
        }

        @Override
        public void log(SVNLogType logType, String message, byte[] data) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "[" + logType + "] " + message + ": "
                        + new String(data, StandardCharsets.UTF_8));
            }
        }
    }
}
