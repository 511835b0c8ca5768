/*
 * One step of a Subversion working-copy report, printable for logs and replayable against SVNKit's
 * ISVNReporter. Entries are built with empty set to false and infinite depth, and both can be
 * adjusted through setters before report is called.
 */
package app.soldevel;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNReporter;

class ReportEntry {

    private final ReportAction kind;
    private final long revision;
    private final String path;
    // the next 2 fields are not necessary for delete path
    private final String copyFromPath;
    // directory is empty
    private boolean empty;
    private SVNDepth depth;

    /**
     * The package constructor leaves copyFromPath null.
     */
    ReportEntry(ReportAction kind, String path, long revision) {
        this(kind, path, revision, null);
    }

    private ReportEntry(ReportAction kind, String path, long revision, String copyFromPath) {
        this.kind = kind;
        this.revision = revision;
        this.path = path;
        this.copyFromPath = copyFromPath;
        this.empty = false;
        this.depth = SVNDepth.INFINITY;
    }

    public long getRevision() {
        return revision;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setDepth(SVNDepth depth) {
        this.depth = depth;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // DELETE_PATH entries print only kind and path, because revision, copy source, emptiness
        // and depth do not apply to a deletion.
        sb.append(kind).append(" '").append(path).append("' ");
        if (kind != ReportAction.DELETE_PATH) {
            sb.append(revision)
                    .append(copyFromPath != null ? " '" + copyFromPath + "'" : "")
                    .append(" ").append(empty ? "empty" : "not empty")
                    .append(" depth=").append(depth);
        }
        return sb.toString();
    }

    public void report(SVNURL repoRoot, ISVNReporter reporter) throws SVNException {
        String name = path;
        switch (kind) {
            case SET_PATH:
                // No lock token is sent for set or link steps.
                reporter.setPath(name, null,  revision, depth, empty);
                break;
            case DELETE_PATH:
                reporter.deletePath(name);
                break;
            case ADD_FROM:
                // The copy source is reported as an absolute URL: repoRoot with copyFromPath
                // appended.
                reporter.linkPath(repoRoot.appendPath(copyFromPath, false), name, null, revision, depth, empty);
                break;
            // Any other kind reports nothing.
            default:
                break;
        }
    }

}
