/*
 * Wraps another DeltaEditor and rewrites copy-from paths before forwarding. In beginNode, addDir
 * and addFile, a non-null copy path is checked to lie under urlPrefix and then replaced by its
 * path relative to that prefix. Every other call, and the target path of every call, reaches the
 * delegate unchanged. A null copy path skips both the check and the rewrite.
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
import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.repo.ops.Branch;

/**
 * A delta editor that makes copy-from paths relative to an URL prefix and
 * delegates to another editor.
 */
public class UrlPrefixEditor implements DeltaEditor {

    /**
     * The prefix every copy-from path has to start with; it is fixed at construction.
     */
    private final String urlPrefix;
    private final DeltaEditor delegate;

    /**
     * The arguments come in this order: delegate first, then prefix.
     */
    public UrlPrefixEditor(DeltaEditor delegate, String urlPrefix) {
        this.urlPrefix = urlPrefix;
        this.delegate = delegate;
    }

    @Override
    public void beginNode(Branch branch, String copyPath, long copyRevision) throws RepoException {
        // The check runs before relativize, so a copy source outside the prefix is reported with a
        // message naming both paths instead of being relativized.
        if (copyPath != null) {
            Check.checkWithMessage(PathUtils.isPathPrefix(copyPath, urlPrefix, false),
                    "Copy-from path " + copyPath + " is not a child of an url prefix " + urlPrefix);
            // copyRevision is left as is; only the path changes.
            copyPath = PathUtils.relativize(urlPrefix, copyPath);
        }
        delegate.beginNode(branch, copyPath, copyRevision);
    }

    /**
     * There is no copy path here, so nothing is rewritten.
     */
    @Override
    public void beginNodeRevision(Branch branch, long fromRevision) throws RepoException, SVNException {
        delegate.beginNodeRevision(branch, fromRevision);
    }

    @Override
    public void finishNode() throws RepoException {
        delegate.finishNode();
    }

    @Override
    public void endNode(Branch branch) throws RepoException {
        delegate.endNode(branch);
    }

    @Override
    public void targetRevision(long revision) throws CancelException, SVNException {
        delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openRoot(baseRevision);
    }

    /**
     * Deleted and absent paths are not relativized; only copy sources are.
     */
    @Override
    public void deleteEntry(String path, long revision) throws RepoException, IOException, SVNException {
        delegate.deleteEntry(path, revision);
    }

    @Override
    public void absentDir(String path) throws RepoException, IOException, SVNException {
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) throws RepoException, IOException, SVNException {
        delegate.absentFile(path);
    }

    /**
     * Same check and rewrite as beginNode; path, the node being added, is not changed.
     */
    @Override
    public void addDir(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        if (copyPath != null) {
            Check.checkWithMessage(PathUtils.isPathPrefix(copyPath, urlPrefix, false),
                    "Copy-from path " + copyPath + " is not a child of an url prefix " + urlPrefix);
            copyPath = PathUtils.relativize(urlPrefix, copyPath);
        }
        delegate.addDir(path, copyPath, copyRevision);
    }

    /**
     * Opens carry no copy source and pass straight through.
     */
    @Override
    public void openDir(String path, long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openDir(path, baseRevision);
    }

    @Override
    public void changeDirProperty(String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeDirProperty(propertyName, value);
    }

    @Override
    public void closeDir() throws RepoException, IOException, SVNException {
        delegate.closeDir();
    }

    /**
     * Same check and rewrite for files.
     */
    @Override
    public void addFile(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        if (copyPath != null) {
            Check.checkWithMessage(PathUtils.isPathPrefix(copyPath, urlPrefix, false),
                    "Copy-from path " + copyPath + " is not a child of an url prefix " + urlPrefix);
            copyPath = PathUtils.relativize(urlPrefix, copyPath);
        }
        delegate.addFile(path, copyPath, copyRevision);
    }

    @Override
    public void openFile(String path, long baseRevision) throws RepoException, IOException, SVNException {
        delegate.openFile(path, baseRevision);
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeFileProperty(path, propertyName, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws RepoException, IOException, SVNException {
        delegate.closeFile(path, textChecksum);
    }

    /**
     * Returns the delegate's commit info unchanged.
     */
    @Override
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException {
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws RepoException, IOException, SVNException {
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws RepoException, IOException, SVNException {
        delegate.applyTextDelta(path, baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow)
            throws RepoException, IOException, SVNException {
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws RepoException, IOException, SVNException {
        delegate.textDeltaEnd(path);
    }

    @Override
    public void flush() throws RepoException {
        delegate.flush();
    }
}
