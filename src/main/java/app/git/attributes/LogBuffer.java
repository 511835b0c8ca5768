/*
 * Records node changes as LogEntry objects while enabled and later replays them into another
 * NodeBinding. setRevision both stores the revision and turns recording on; calls made while
 * disabled are dropped. Empty-directory and deleted-directory entries are pruned by path prefix as
 * they are added, while property changes are always kept.
 */
package app.git.attributes;

import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class LogBuffer implements NodeBinding {
    private final List entries = new ArrayList();
    private boolean enabled;
    private long revision;

    public void setRevision(long newRevision) {
        this.enabled = true;
        this.revision = newRevision;
    }

    public void setProperty(boolean isFile, String path, String action, SVNPropertyValue value) {
        if (this.enabled) {
            LogEntry entry = new LogEntry(LogChangeType.CHANGED_PROPERTY_VALUE);
            entry.setRecursive(isFile);
            entry.setName(path);
            entry.setTarget(action);
            entry.setPropertyValue(value);
            this.entries.add(entry);
        }
    }

    public void enterDirectory(String dir) {
        if (this.enabled) {
            if (this.shouldLogEmptyDirectory(dir)) {
                LogEntry entry = new LogEntry(LogChangeType.LOG_EMPTY_DIRECTORY);
                entry.setName(dir);
                this.entries.add(entry);
            }
        }
    }

    public void leaveDirectory(String path) {
        if (this.enabled) {
            if (this.shouldLogDeleted(path)) {
                LogEntry entry = new LogEntry(LogChangeType.LOG_DELETED);
                entry.setName(path);
                this.entries.add(entry);
            }
        }
    }

    /**
     * Empty here, though replayTo still calls begin on the target binder.
     */
    public void begin() {
    }

    public void end() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replays entries in recorded order after setRevision. begin is called last, after
     * all entries.
     */
    public void replayTo(NodeBinding binder) {
        // The replayed revision is the last one set, even if recording was disabled afterwards.
        binder.setRevision(this.revision);
        Iterator iter = this.entries.iterator();

        while (iter.hasNext()) {
            LogEntry entry = (LogEntry)iter.next();
            entry.replayTo(binder);
        }

        binder.begin();
    }

    /**
     * Rejects path when an earlier LOG_EMPTY_DIRECTORY entry passes isPathPrefix(entry, path,
     * false), and removes earlier entries that pass isPathPrefix(path, entry, true). Removal stops
     * at the first rejection, so entries after it remain.
     */
    private boolean shouldLogEmptyDirectory(String path) {
        Iterator iter = this.entries.iterator();

        while (iter.hasNext()) {
            LogEntry entry = (LogEntry)iter.next();
            if (entry.getKind() == LogChangeType.LOG_EMPTY_DIRECTORY) {
                String dirname = entry.getName();
                if (PathUtils.isPathPrefix(dirname, path, false)) {
                    return false;
                }

                if (PathUtils.isPathPrefix(path, dirname, true)) {
                    iter.remove();
                }
            }
        }

        return true;
    }

    /**
     * Same pruning for LOG_DELETED entries with the arguments arranged differently. Path is
     * rejected when isPathPrefix(path, entry, true) holds, and until then entries passing
     * isPathPrefix(entry, path, true) are removed.
     */
    private boolean shouldLogDeleted(String path) {
        Iterator iter = this.entries.iterator();

        while (iter.hasNext()) {
            LogEntry entry = (LogEntry)iter.next();
            if (entry.getKind() == LogChangeType.LOG_DELETED) {
                String basePath = entry.getName();
                if (PathUtils.isPathPrefix(path, basePath, true)) {
                    return false;
                }

                if (PathUtils.isPathPrefix(basePath, path, true)) {
                    iter.remove();
                }
            }
        }

        return true;
    }
}
