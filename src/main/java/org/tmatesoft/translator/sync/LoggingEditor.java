/*
 * Wraps an ISVNEditor so that each editor call first writes one line to the shared ErrorLog
 * singleton and is then forwarded unchanged to the delegate. When the delegate is null, the class
 * only records the call sequence: void calls do nothing more, and calls that return a value return
 * null. Calls are logged in the order the driver issues them. The log line is written before
 * forwarding, so a call that the delegate rejects with an SVNException still shows up in the
 * trace.
 */
package org.tmatesoft.translator.sync;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.logging.ErrorLog;

/**
 * Traces every editor call and then passes it on to the wrapped editor, if there is one.
 */
public class LoggingEditor implements ISVNEditor {
    /**
     * May be null. It is set only by the constructor, and every method checks it before
     * forwarding.
     */
    private ISVNEditor delegate;

    /**
     * Passing null gives a pure tracer that records the edit without applying it anywhere.
     */
    public LoggingEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    public void applyTextDelta(String path, String checksum) throws SVNException {
        // The log entry comes before the delegate call, so the trace also shows the call that
        // failed when the delegate throws.
        ErrorLog.getInstance().logFormatted("applyTextDelta(%s, %s)", path, checksum);
        if (delegate != null) {
            delegate.applyTextDelta(path, checksum);
        }
    }

    /**
     * Only the path is logged, not the diff window, so window contents never reach the log.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        ErrorLog.getInstance().logFormatted("textDeltaChunk(%s)", path);
        if (delegate != null) {
            return delegate.textDeltaChunk(path, diffWindow);
        }
        // With no delegate there is no stream to write delta data into, so callers must accept a
        // null stream here.
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
        ErrorLog.getInstance().logFormatted("textDeltaEnd(%s)", path);
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }

    }

    public void targetRevision(long revision) throws SVNException {
        // The long revision is autoboxed and printed through %s, so for example 42 is logged as
        // targetRevision(42).
        ErrorLog.getInstance().logFormatted("targetRevision(%s)", revision);
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    public void openRoot(long revision) throws SVNException {
        ErrorLog.getInstance().logFormatted("openRoot(%s)", revision);
        if (delegate != null) {
            delegate.openRoot(revision);
        }
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        ErrorLog.getInstance().logFormatted("deleteEntry(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    public void absentDir(String path) throws SVNException {
        ErrorLog.getInstance().logFormatted("absentDir(%s)", path);
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    public void absentFile(String path) throws SVNException {
        ErrorLog.getInstance().logFormatted("absentFile(%s)", path);
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        ErrorLog.getInstance().logFormatted("addDir(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    public void openDir(String path, long revision) throws SVNException {
        ErrorLog.getInstance().logFormatted("openDir(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openDir(path, revision);
        }
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        // The property value is written through its string form, so property contents can appear
        // in the log.
        ErrorLog.getInstance().logFormatted("changeDirProperty(%s, %s)", name, value);
        if (delegate != null) {
            delegate.changeDirProperty(name, value);
        }
    }

    public void closeDir() throws SVNException {
        // Uses logInfo because there are no arguments to format.
        ErrorLog.getInstance().logInfo("closeDir()");
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        ErrorLog.getInstance().logFormatted("addFile(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        ErrorLog.getInstance().logFormatted("openFile(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openFile(path, revision);
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        ErrorLog.getInstance().logFormatted("changeFileProperty(%s, %s, %s)", path, name, value);
        if (delegate != null) {
            delegate.changeFileProperty(path, name, value);
        }
    }

    public void closeFile(String path, String checksum) throws SVNException {
        ErrorLog.getInstance().logFormatted("closeFile(%s, %s)", path, checksum);
        if (delegate != null) {
            delegate.closeFile(path, checksum);
        }
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        ErrorLog.getInstance().logInfo("closeEdit");
        if (delegate != null) {
            return delegate.closeEdit();
        }
        // Without a delegate no commit takes place, so no SVNCommitInfo exists and null is
        // returned.
        return null;
    }

    public void abortEdit() throws SVNException {
        // Logged before forwarding, so an aborted edit is visible in the trace even when the abort
        // itself throws.
        ErrorLog.getInstance().logInfo("abortEdit()");
        if (delegate != null) {
            delegate.abortEdit();
        }
    }
}
