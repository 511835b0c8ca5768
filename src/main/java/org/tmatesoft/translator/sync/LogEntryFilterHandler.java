/*
 * Wraps a Subversion log handler and forwards a log entry only when the query finds at least one
 * location for it; null entries are dropped.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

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
        // Each matching entry goes to the delegate at once, so the original order is kept.
        if (!filter.findLocations(logEntry).isEmpty()) {
            delegate.handleLogEntry(logEntry);
        }
    }
}
