/*
 * FileSink that builds trees through an EditDriver2 that each openNode call creates anew, so
 * openNode must come before every method that uses driver except flush. Directory and file events
 * move the driver's cursor, edit the entry at that position and re-sort entries after changes.
 * Blob content is written through the repository context and attached as the entry's commit.
 * advance writes the current node's tree and keeps its id as pendingEntry for currentEntry; the
 * directory, file and delete calls then clear it, so currentEntry falls back to the entry's stored
 * commit. setVerbose and markAbsent throw UnsupportedOperationException.
 */
package app.bridge.fetch;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.RepoContext;
import app.bridge.svn.core.repo.events.ChangeListener;
import app.repo.tree.EditContext;
import app.git.attributes.RevisionEditor;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class TreeWriter
implements FileSink {

    private final RepoContext repoAccess;
    private final CommitInfo nodeStore;
    private final boolean keepDeletes;
    private final boolean checkCopies;
    private final boolean detectRenames;
    private final boolean detectMerges;
    private final RevisionEditor revisionEditor;
    /**
     * Null until the first openNode; each later openNode replaces it rather than reusing it.
     */
    private EditDriver2 driver;
    /**
     * Tree id from the last advance. It is cleared by the directory, file and delete calls, but
     * openNode and the commit setters leave it unchanged.
     */
    private ObjectRef pendingEntry;
    /**
     * Applied as the driver's strict mode on openNode and logged as firstFetch; it is false until
     * setRecursive is called.
     */
    private boolean recursive;
    /**
     * Optional; it is attached as the delta sink only on drivers created after it is set.
     */
    private ChangeListener listener;

    public TreeWriter (
        RepoContext repoAccess,
        CommitInfo nodeStore,
        boolean keepDeletes,
        boolean checkCopies,
        boolean detectRenames,
        boolean detectMerges,
        RevisionEditor revisionEditor
    ) {
        this.repoAccess = repoAccess;
        this.nodeStore = nodeStore;
        this.keepDeletes = keepDeletes;
        this.checkCopies = checkCopies;
        this.detectRenames = detectRenames;
        this.detectMerges = detectMerges;
        this.revisionEditor = revisionEditor;
        this.driver = null;
        this.pendingEntry = null;
        this.listener = null;
    }

    @Override
    public void openDirectory (String name, boolean requireExists, boolean requireNew) throws RepoException {
        // The current node is pointed at name first, and then the driver descends into it.
        driver.currentNode().setName(name);
        driver.descend(name);
        pendingEntry = null;
    }

    @Override
    public void closeDirectory () throws RepoException {
        driver.ascend();
        // Sorting runs on the parent reached by ascend, not on the directory being closed.
        driver.currentNode().sortEntries();
        pendingEntry = null;
    }

    @Override
    public void openFileEntry (String path, boolean requireExists, boolean requireNew) throws RepoException {
        EditContext node = driver.currentNode();
        node.setName(path);
        // When no entry exists a fresh entry named path is added and made a FILE.
        if (!checkEntry(path, requireExists, requireNew, node.getEntry())) {
            // These steps run only when checkEntry reports the entry absent without failing, which
            // means requireExists was false.
            node.finish();
            node.getEntry().setState(NodeKind.FILE);
            node.getEntry().setUrl(path);
        }
        pendingEntry = null;
    }

    @Override
    public void closeFileEntry () {
        driver.currentNode().sortEntries();
        pendingEntry = null;
    }

    @Override
    public void deleteEntry (String path) throws RepoException {
        EditContext current = driver.currentNode();
        current.setName(path);
        // Deletion replaces the entry with the shared SubmoduleRecord.DEFAULT instead of removing
        // it from the node.
        current.setEntry(SubmoduleRecord.DEFAULT);
        current.sortEntries();
        pendingEntry = null;
    }

    @Override
    public void setCommit (ObjectRef commit) throws RepoException {
        // Attaches the commit to whatever entry the current node holds; pendingEntry is left as it
        // is.
        driver.currentNode().getEntry().setCommit(commit);
    }

    @Override
    public void setRecord (SubmoduleRecord record) throws RepoException {
        driver.currentNode().setEntry(record);
    }

    @Override
    public ObjectRef currentEntry () throws RepoException {
        // Example: right after advance on a directory, this returns the tree id just written; once
        // openFileEntry runs, it returns that file entry's stored commit instead.
        if (pendingEntry != null) {
            return pendingEntry;
        } else {
            return driver.currentNode().getEntry().getCommit();
        }
    }

    @Override
    public void advance () throws RepoException {
        // The editor is flushed only when the driver is at its root, so an advance inside a nested
        // directory does not flush.
        pendingEntry = driver.currentNode().writeTree();
        if (driver.isAtRoot()) {
            driver.flushEditor();
        }
    }

    @Override
    public void setCommitFromBytes (byte[] bytes, int offset, int length) throws RepoException {
        // The bytes from offset to offset+length are stored as a blob, and the blob's id becomes
        // the current entry's commit.
        ObjectRef commit = repoAccess.writeBlobRange(bytes, offset, length);
        driver.currentNode().getEntry().setCommit(commit);
    }

    @Override
    public void setCommitFromStream (InputStream stream, long size) throws RepoException {
        // The stream's content of the given size is stored as a blob, and its id becomes the
        // current entry's commit.
        ObjectRef commit = repoAccess.writeBlobStream(stream, size);
        driver.currentNode().getEntry().setCommit(commit);
    }

    @Override
    public void setVerbose (boolean verbose) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFilePresent () {
        return driver.isAtRoot();
    }

    @Override
    public boolean hasContent () throws RepoException {
        // True when the current entry's state is a file kind, and false for directories.
        return driver.currentNode().getEntry().getState().isFile();
    }

    @Override
    public void markAbsent (boolean remove, String key, String name, String kind) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void openNode (Branch b, long rev, String path, long copyRev) throws RepoException {
        // Each node gets a fresh driver, so no cursor state carries over from the previous node.
        driver = new EditDriver2(repoAccess, nodeStore, keepDeletes, checkCopies, detectRenames, detectMerges, true, revisionEditor);
        if (listener != null) {
            driver.setDeltaSink(listener);
        }
        // Strict mode follows setRecursive and is applied before any open call on the new driver.
        driver.setStrictMode(recursive);
        // There are three cases: a name opens that path at copyRev; no name with copyRev other
        // than -1 opens between rev and copyRev on b; no name with -1 opens a revision pair.
        if (path == null) {
            if (copyRev != -1) {
                driver.openBetween(b, rev, b, copyRev);
            } else {
                driver.openRevisionPair(b, rev, b, copyRev);
            }
        } else {
            driver.openBranch(b, rev, path, copyRev);
        }
        // Entries of the opened node are sorted right away, before any edit event arrives.
        driver.currentNode().sortEntries();
    }

    @Override
    public void setFileProperty (String key, SVNPropertyValue value) throws RepoException {
        driver.currentNode().setNodeProperty(key, value);
    }

    @Override
    public void setDirProperty (String key, SVNPropertyValue value) throws RepoException {
        // Directory properties are set on the driver's parent node, while file properties go to
        // the current node.
        driver.parentNode().setNodeProperty(key, value);
    }

    @Override
    public void setListener (ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRecursive (boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public void flush () {
        // Does nothing before the first openNode, unlike the other methods, which all need a
        // driver.
        if (driver != null) {
            driver.flushEditor();
        }
    }

    @Override
    public void finish () {
        // Only re-sorts the current node's entries; it does not flush the editor.
        driver.currentNode().sortEntries();
    }

    @Override
    public InputStream openContentStream () throws RepoException {
        // Reads the contents of the current node's entry through the node itself.
        return driver.currentNode().openContents();
    }

    // Fails when the entry's presence contradicts what the edit expects.
    private boolean checkEntry (String path, boolean requireExists, boolean requireNew, SubmoduleRecord entry) {
        // An entry counts as present when isMissing is false; the same rule ends the listing
        // loop in dumpDirectory.
        boolean exists = !entry.isMissing();
        // Example: openFile on a name that is absent from the directory gives requireExists true
        // and exists false, so the listing is logged and the check fails.
        if (requireExists && !exists) {
            dumpDirectory();
            Check.fail(describe(entry) + " " + path + " doesn't exist but should");
        }
        if (requireNew && exists) {
            dumpDirectory();
            Check.fail(describe(entry) + " " + path + " exists but shouldn't");
        }
        // The returned presence tells openFileEntry whether it must create a fresh FILE entry.
        return exists;
    }

    /**
     * Diagnostic only: logs the repository state and every entry name of the current node, and
     * catches any Throwable so that a problem while logging is itself logged instead of escaping.
     */
    private void dumpDirectory () {
        try {
            Check.getLogger().info("Remote=" + nodeStore.getRemoteName() + ", latestFetchedRevision=" + nodeStore.getLastFetchedRevision() + ", firstFetch=" + recursive + ", detachedState=" + repoAccess.getSvnState().getDetachedState() + ", hasIndex=" + (!repoAccess.isBare() && !repoAccess.isIndexAbsent()) + ", bare=" + repoAccess.isBare() + ", compatibilityMode=" + repoAccess.isCompatibilityMode());
            EditContext node = driver.currentNode();
            // The live node is reset and stepped through to the end, so this listing moves that
            // node's iteration position.
            node.reset();
            StringBuilder buf = new StringBuilder();
            while (true) {
                node.advance();
                SubmoduleRecord info = node.getEntry();
                if (info.isMissing()) {
                    break;
                } else {
                    buf.append(info.getUrl()).append('\n');
                }
            }
            Check.getLogger().info("Current directory contents: " + buf);
        } catch (Throwable trouble) {
            Check.getLogger().error(trouble.getMessage(), trouble);
        }
    }

    private String describe (SubmoduleRecord info) {
        // Any state that is not a file kind is reported as a directory in the failure message.
        return info.getState().isFile() ? "File" : "Directory";
    }
}
