package app.repo.ops;

import java.util.List;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;

/**
 * Adds every log entry it is given to a list, in the order they arrive.
 */
class LogCollector implements ISVNLogEntryHandler {
    private final List entries;

    LogCollector(LayoutFetcher owner, List entries) {
        this.entries = entries;
    }

    /**
     * Adds to the caller's own list, not a copy, so the caller sees every entry.
     */
    public void handleLogEntry(SVNLogEntry logEntry) {
        entries.add(logEntry);
    }
}
