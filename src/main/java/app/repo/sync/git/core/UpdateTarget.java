package app.repo.sync.git.core;

import app.soldevel.Logger;
import app.soldevel.PathUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * The state an update starts from: each added path is reported at a revision, or, added without
 * one, as empty at the revision of its nearest reported parent, so that the update sends all of
 * it, or its deletion. Paths are reported in the order they were added; adding a path again
 * replaces its earlier state in place.
 */
public class UpdateTarget implements ISVNReporterBaton {

    private final Map entries = new LinkedHashMap();
    private Logger logger;

    /** The path starts empty, so the update sends all of it, or deletes it. */
    public void addPath(String path) {
        // The parent's revision is read now, so add the parent first. A later change to the parent
        // does not reach this entry. With no reported parent, the revision is -1.
        entries.put(path, new Entry(parentRevision(path), true, SVNDepth.INFINITY));
    }

    public void addPath(String path, long revision) {
        addPath(path, revision, false, SVNDepth.INFINITY);
    }

    public void addPath(String path, long revision, boolean startEmpty, SVNDepth depth) {
        entries.put(path, new Entry(revision, startEmpty, depth));
    }

    public void clear() {
        entries.clear();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void report(ISVNReporter reporter) throws SVNException {
        for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String path = (String) e.getKey();
            Entry entry = (Entry) e.getValue();
            log("set " + path + "@" + entry.revision + " depth=" + entry.depth + (entry.startEmpty ? " start-empty" : ""));
            // No lock token is sent for any path.
            reporter.setPath(path, null, entry.revision, entry.depth, entry.startEmpty);
        }
        // The report is finished even when no path was added.
        reporter.finishReport();
    }

    /**
     * Example: with "" at r10 and "trunk" at r12, "trunk/lib/x" checks "trunk/lib", then "trunk",
     * and gets 12. The root "" is checked last, and "" itself always gets -1. The loop stops only
     * when parentPath reaches the empty string.
     */
    private long parentRevision(String path) {
        String parent = path;
        while (parent.length() > 0) {
            parent = PathUtils.parentPath(parent);
            Entry entry = (Entry) entries.get(parent);
            if (entry != null) {
                return entry.revision;
            }
        }
        return -1;
    }

    private void log(String message) {
        if (logger != null) {
            logger.debug("Update report: " + message);
        }
    }

    /**
     * Immutable. A changed state is stored as a new Entry.
     */
    private static class Entry {
        final long revision;
        final boolean startEmpty;
        final SVNDepth depth;

        Entry(long revision, boolean startEmpty, SVNDepth depth) {
            this.revision = revision;
            this.startEmpty = startEmpty;
            this.depth = depth;
        }
    }
}
