/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Passes every editor call on after asking the canceller whether to stop, and traces the
 * calls to the debug log.
 */
public class SVNCancellableEditor implements ISVNEditor {

    private final ISVNEditor delegate;
    private final ISVNCanceller canceller;
    private final ISVNDebugLog log;

    private SVNCancellableEditor(ISVNEditor delegate, ISVNCanceller canceller, ISVNDebugLog log) {
        this.delegate = delegate;
        this.canceller = canceller;
        this.log = log;
    }

    /**
     * The editor itself when there is no canceller, else a cancellable wrapper around it.
     */
    public static ISVNEditor newInstance(ISVNEditor delegate, ISVNCanceller canceller, ISVNDebugLog log) {
        if (canceller == null) {
            return delegate;
        }
        return new SVNCancellableEditor(delegate, canceller, log);
    }

    private void check(String call) throws SVNException {
        canceller.checkCancelled();
        if (log != null) {
            log.logFinest(SVNLogType.DEFAULT, call);
        }
    }

    public void targetRevision(long revision) throws SVNException {
        check("target-rev " + revision);
        delegate.targetRevision(revision);
    }

    public void openRoot(long revision) throws SVNException {
        check("open-root " + revision);
        delegate.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        check("delete-entry " + path);
        delegate.deleteEntry(path, revision);
    }

    public void absentDir(String path) throws SVNException {
        check("absent-dir " + path);
        delegate.absentDir(path);
    }

    public void absentFile(String path) throws SVNException {
        check("absent-file " + path);
        delegate.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        check("add-dir " + path);
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) throws SVNException {
        check("open-dir " + path);
        delegate.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        check("change-dir-prop " + name);
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() throws SVNException {
        check("close-dir");
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        check("add-file " + path);
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) throws SVNException {
        check("open-file " + path);
        delegate.openFile(path, revision);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        check("change-file-prop " + path + " " + propertyName);
        delegate.changeFileProperty(path, propertyName, propertyValue);
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        check("close-file " + path);
        delegate.closeFile(path, textChecksum);
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        check("close-edit");
        return delegate.closeEdit();
    }

    public void abortEdit() throws SVNException {
        delegate.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        check("apply-textdelta " + path);
        delegate.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        check("textdelta-chunk " + path);
        return delegate.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) throws SVNException {
        check("textdelta-end " + path);
        delegate.textDeltaEnd(path);
    }
}
