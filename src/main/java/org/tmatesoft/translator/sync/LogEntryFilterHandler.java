package org.tmatesoft.translator.sync;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.TranslatorException;

class LogEntryFilterHandler implements ISVNLogEntryHandler {

    private final ISVNLogEntryHandler delegate;
    final LogQuery filter;

    public LogEntryFilterHandler(LogQuery filter, ISVNLogEntryHandler delegate) {
        this.filter = filter;
        this.delegate = delegate;
    }

    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        if (logEntry == null) {
            return;
        }
        try {
            // Forwards an entry only when the filter finds at least one location for it; null
            // entries are skipped.
            if (!filter.findLocations(logEntry).isEmpty()) {
                delegate.handleLogEntry(logEntry);
            }
        } catch (TranslatorException e) {
            // Rethrown as an SVNException so it can leave the log handler callback.
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.FSFS);
        }
    }
}
