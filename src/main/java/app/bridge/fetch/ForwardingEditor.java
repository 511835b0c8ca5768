/*
 * Passes each of its methods to one DeltaEditor method under a different name, with the arguments
 * unchanged and any return value handed back. It keeps no state besides the delegate. The class is
 * abstract but declares no abstract methods, and none of its methods are final, so a subclass
 * needs only a constructor and can override the calls it wants to change.
 */
package app.bridge.fetch;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.errors.RepoException;
import app.errors.CancelException;
import app.repo.ops.Branch;

/**
 * Base class which forwards every call to the contained delegate editor.
 */
public abstract class ForwardingEditor {

    /**
     * Private, so subclasses reach the delegate only through these methods.
     */
    private final DeltaEditor delegate;

    public ForwardingEditor(DeltaEditor delegate) {
        this.delegate = delegate;
    }


    /**
     * Forwards to beginNode; copyPath is passed as given, with no rewriting.
     */
    public void copyFrom(Branch path, String copyPath, long copyRevision) throws RepoException {
        delegate.beginNode(path, copyPath, copyRevision);
    }

    /**
     * Each node call maps one to one: beginReport to beginNodeRevision, endReport to finishNode,
     * and beginSession to endNode.
     */
    public void beginReport(Branch path, long fromRevision) throws RepoException, SVNException {
        delegate.beginNodeRevision(path, fromRevision);
    }

    public void endReport() throws RepoException {
        delegate.finishNode();
    }

    public void beginSession(Branch path) throws RepoException {
        delegate.endNode(path);
    }

    public void setTargetRevision(long revision) throws CancelException, SVNException {
        delegate.targetRevision(revision);
    }

    /**
     * The edit-drive methods below follow the same one-to-one mapping onto the delegate, for
     * example enterDirectory to openDir and leaveFile to closeFile.
     */
    public void enterRoot(long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openRoot(baseRevision);
    }

    public void removeEntry(String path, long revision) throws RepoException, IOException, SVNException {
        delegate.deleteEntry(path, revision);
    }

    public void removeAbsentDir(String path) throws RepoException, IOException, SVNException {
        delegate.absentDir(path);
    }

    public void removeAbsentFile(String path) throws RepoException, IOException, SVNException {
        delegate.absentFile(path);
    }

    public void addDirectory(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        delegate.addDir(path, copyPath, copyRevision);
    }

    public void enterDirectory(String path, long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openDir(path, baseRevision);
    }

    /**
     * Takes no path argument: the property is meant for the directory the delegate has open.
     */
    public void changeDirectoryProperty(String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeDirProperty(propertyName, value);
    }

    public void leaveDirectory() throws RepoException, IOException, SVNException {
        delegate.closeDir();
    }

    public void addFileEntry(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        delegate.addFile(path, copyPath, copyRevision);
    }

    public void enterFile(String path, long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openFile(path, baseRevision);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeFileProperty(path, propertyName, value);
    }

    public void leaveFile(String path, String textChecksum) throws RepoException, IOException, SVNException {
        delegate.closeFile(path, textChecksum);
    }

    /**
     * Returns the delegate's commit info unchanged.
     */
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException {
        return delegate.closeEdit();
    }

    public void abortEdit() throws RepoException, IOException, SVNException {
        delegate.abortEdit();
    }

    public void applyDelta(String path, String baseChecksum) throws RepoException, IOException, SVNException {
        delegate.applyTextDelta(path, baseChecksum);
    }

    /**
     * Returns the delegate's stream unchanged.
     */
    public OutputStream deltaChunk(String path, SVNDiffWindow diffWindow)
            throws RepoException, IOException, SVNException {
        return delegate.textDeltaChunk(path, diffWindow);
    }

    public void endDelta(String path) throws RepoException, IOException, SVNException {
        delegate.textDeltaEnd(path);
    }
}
