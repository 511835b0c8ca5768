/*
 * Forwards each tree-edit call unchanged to the wrapped SVNKit commit editor, so code written
 * against DeltaEditor can drive an SVN commit. The wrapper keeps no state and checks nothing, so
 * callers must keep the order the commit editor expects: open and close calls properly nested,
 * text deltas between applyTextDelta and textDeltaEnd, and closeEdit or abortEdit last.
 */
package app.repo.ops;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.bridge.fetch.DeltaEditor;

/**
 * Adapts an ISVNEditor (a commit editor) to DeltaEditor; the branch calls have no counterpart in
 * a commit and do nothing.
 */
class DelegatingEditor implements DeltaEditor {
    /**
     * Receives every call except the node calls and flush; its SVNException reaches the caller
     * unchanged.
     */
    private final ISVNEditor delegate;

    DelegatingEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    /**
     * A commit editor has no notion of node boundaries, so the branch id, path and revision are
     * dropped here and in the three no-op calls that follow.
     */
    public void beginNode(Branch id, String p, long rev) {
    }

    public void beginNodeRevision(Branch id, long revision) {
    }

    public void finishNode() {
    }

    public void endNode(Branch id) {
    }

    public void targetRevision(long rev) throws SVNException {
        delegate.targetRevision(rev);
    }

    public void openRoot(long rev) throws SVNException {
        delegate.openRoot(rev);
    }

    public void deleteEntry(String path, long rev) throws SVNException {
        delegate.deleteEntry(path, rev);
    }

    public void absentDir(String path) throws SVNException {
        delegate.absentDir(path);
    }

    public void absentFile(String path) throws SVNException {
        delegate.absentFile(path);
    }

    public void addDir(String path, String p2, long rev) throws SVNException {
        delegate.addDir(path, p2, rev);
    }

    public void openDir(String path, long rev) throws SVNException {
        delegate.openDir(path, rev);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() throws SVNException {
        delegate.closeDir();
    }

    public void addFile(String path, String p2, long rev) throws SVNException {
        delegate.addFile(path, p2, rev);
    }

    public void openFile(String path, long rev) throws SVNException {
        delegate.openFile(path, rev);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        delegate.changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        delegate.closeFile(path, textChecksum);
    }

    /**
     * Only this call or abortEdit ends the delegate's edit, and the commit info returned is
     * whatever the commit editor reports.
     */
    public SVNCommitInfo closeEdit() throws SVNException {
        return delegate.closeEdit();
    }

    public void abortEdit() throws SVNException {
        delegate.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        delegate.applyTextDelta(path, baseChecksum);
    }

    /**
     * The stream returned belongs to the delegate; the caller writes the window's new data into
     * it.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diff) throws SVNException {
        return delegate.textDeltaChunk(path, diff);
    }

    public void textDeltaEnd(String path) throws SVNException {
        delegate.textDeltaEnd(path);
    }

    /**
     * Nothing is buffered in this wrapper, so there is nothing to flush.
     */
    public void flush() {
    }
}
