/*
 * Represents one changed node of a revision: its path, revision, action letter, whether it is a
 * file, and an optional copy source. applyOpen replays the node onto a DeltaEditor as a delete,
 * add or open call, and applyClose must follow with the matching close. A skipped flag hides the
 * copy source from getCopyFrom, getCopyRev and hasCopyFrom, while getRawCopyFromPath still returns
 * it. Nodes sort by path.
 */
package app.soldevel;

import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.EditItem;
import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public class NodeInfo implements EditItem {
    private final String path;
    private final long revision;
    /**
     * A, M, R and D mark add, modify, replace and delete; applyOpen handles any other letter like
     * a modify.
     */
    private final char action;
    /**
     * Set by the constructor but counted as known only after setFile; applyOpen and applyClose
     * read it either way.
     */
    private boolean file;
    private boolean decided;
    private boolean skipped;
    private String copyFromPath;
    /**
     * Stays 0 when the four-argument constructor is used.
     */
    private long copyFromRevision;

    public NodeInfo(String path, long revision, char action, boolean file) {
        this.path = path;
        this.revision = revision;
        this.action = action;
        this.file = file;
        this.decided = false;
        this.skipped = false;
    }

    public NodeInfo(String path, long revision, String copyFromPath, long copyFromRevision, char action, boolean file) {
        this(path, revision, action, file);
        this.copyFromPath = copyFromPath;
        this.copyFromRevision = copyFromRevision;
        this.skipped = false;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * A skipped node reports no copy source: null here and -1 from getCopyRev.
     */
    public String getCopyFrom() {
        return this.skipped ? null : this.copyFromPath;
    }

    public long getCopyRev() {
        return this.skipped ? -1L : this.copyFromRevision;
    }

    public String getRawCopyFromPath() {
        return this.copyFromPath;
    }

    public boolean isSkipped() {
        return this.skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * A deleted node gets only deleteEntry, and applyClose then does nothing. A replaced node is
     * deleted and then added again, while other nodes are opened at baseRevision.
     */
    public void applyOpen(DeltaEditor editor, long baseRevision) throws RepoException, IOException, SVNException {
        if (this.isDeleted()) {
            editor.deleteEntry(this.path, baseRevision);
        } else if (this.file) {
            if (this.isAdd() || this.isReplaced()) {
                // A replaced node is deleted first and then added again
                if (this.isReplaced()) {
                    Check.getLogger().log("(GsForceVisitEditor): deleteEntry " + this.path);
                    editor.deleteEntry(this.path, baseRevision);
                }

                // The log shows the raw copy source even when the node is skipped.
                Check.getLogger().log("(GsForceVisitEditor): addFile " + this.path + " copyFromPath = " + this.copyFromPath + " copyFromRevision = " + this.copyFromRevision);
                // The copy source is taken through getCopyFrom and getCopyRev, so a skipped
                // node is added without it.
                editor.addFile(this.path, this.getCopyFrom(), this.getCopyRev());
            } else {
                Check.getLogger().log("(GsForceVisitEditor): openFile " + this.path);
                editor.openFile(this.path, baseRevision);
            }
        } else if (!this.isAdd() && !this.isReplaced()) {
            Check.getLogger().log("(GsForceVisitEditor): openDir " + this.path);
            editor.openDir(this.path, baseRevision);
        } else {
            if (this.isReplaced()) {
                Check.getLogger().log("(GsForceVisitEditor): deleteEntry " + this.path);
                editor.deleteEntry(this.path, baseRevision);
            }

            Check.getLogger().log("(GsForceVisitEditor): addDir " + this.path + " copyFromPath = " + this.copyFromPath + " copyFromRevision = " + this.copyFromRevision);
            editor.addDir(this.path, this.getCopyFrom(), this.getCopyRev());
        }

    }

    public void applyNoop(DeltaEditor editor) {
    }

    /**
     * closeDir takes no path, so close calls must come in the reverse order of the opens and adds
     * they match.
     */
    public void applyClose(DeltaEditor editor, String textChecksum) throws RepoException, IOException, SVNException {
        if (!this.isDeleted()) {
            if (this.file) {
                Check.getLogger().log("(GsForceVisitEditor): closeFile " + this.path);
                editor.closeFile(this.path, textChecksum);
            } else {
                Check.getLogger().log("(GsForceVisitEditor): closeDir " + this.path);
                editor.closeDir();
            }
        }

    }

    public boolean isAdd() {
        return this.action == 'A';
    }

    /**
     * Returns false until setFile has been called, even for a node built as a file.
     */
    public boolean isFile() {
        return this.decided && this.file;
    }

    public void setFile(boolean file) {
        this.file = file;
        this.decided = true;
    }

    public boolean isDirectory() {
        return this.decided && !this.file;
    }

    public boolean isUndecided() {
        return !this.decided;
    }

    /**
     * A null entry sorts first. Otherwise paths compare by String.compareTo, so "a/b" comes before
     * "a/c".
     */
    public int compareToEntry(EditItem other) {
        return other == null ? 1 : this.path.compareTo(other.getPath());
    }

    public long getRevision() {
        return this.revision;
    }

    public char getAction() {
        return this.action;
    }

    public boolean isModified() {
        return this.action == 'M';
    }

    public boolean isReplaced() {
        return this.action == 'R';
    }

    public boolean isDeleted() {
        return this.action == 'D';
    }

    /**
     * Unlike hasCopyFromPath, a skipped node answers false here.
     */
    public boolean hasCopyFrom() {
        return this.copyFromPath != null && !this.skipped;
    }

    public int compareEntries(NodeInfo other) {
        return other == null ? 1 : this.path.compareTo(other.path);
    }

    public boolean hasCopyFromPath() {
        return this.copyFromPath != null;
    }

    /**
     * An argument that is not an EditItem throws ClassCastException.
     */
    public int compareTo(Object other) {
        return this.compareToEntry((EditItem)other);
    }
}
