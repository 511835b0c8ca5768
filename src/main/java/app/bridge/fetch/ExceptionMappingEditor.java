/*
 * Exposes a DeltaEditor as an SVNKit ISVNEditor, so that an SVNKit edit drive can feed it. Each
 * call is forwarded to the delegate. RepoException and IOException from the delegate are caught
 * and passed to handleError, while SVNException passes through unchanged. addDir and addFile also
 * strip a leading slash from the copy-from path before forwarding.
 */
package app.bridge.fetch;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

import app.errors.RepoException;
import app.errors.CancelException;
import app.soldevel.PathUtils;

/**
 * Adapts a DeltaEditor to ISVNEditor, turning its exceptions into SVNExceptions.
 */
public class ExceptionMappingEditor implements ISVNEditor {
    /**
     * The only state held; every ISVNEditor call is passed on to it.
     */
    private final DeltaEditor delegate;

    public ExceptionMappingEditor(DeltaEditor delegate) {
        this.delegate = delegate;
    }

    /**
     * Unlike the other methods, only RepoException is caught here; no IOException handler is
     * present.
     */
    @Override
    public void targetRevision(long revision) throws SVNException {
        try {
            delegate.targetRevision(revision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        }
    }

    /**
     * From here on, each method catches both RepoException and IOException and maps them through
     * the same handleError.
     */
    @Override
    public void openRoot(long revision) throws SVNException {
        try {
            delegate.openRoot(revision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void deleteEntry(String path, long revision) throws SVNException {
        try {
            delegate.deleteEntry(path, revision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void absentDir(String path) throws SVNException {
        try {
            delegate.absentDir(path);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void absentFile(String path) throws SVNException {
        try {
            delegate.absentFile(path);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * The copy-from path is stripped of a leading slash so the delegate receives it without one. A
     * null copy path is passed on as null.
     */
    @Override
    public void addDir(String path, String copyPath, long copyRevision) throws SVNException {
        if (copyPath != null) {
            copyPath = PathUtils.stripLeadingSlash(copyPath);
        }
        try {
            delegate.addDir(path, copyPath, copyRevision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void openDir(String path, long baseRevision) throws SVNException {
        try {
            delegate.openDir(path, baseRevision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * The first argument is passed on as the delegate's property name.
     */
    @Override
    public void changeDirProperty(String path, SVNPropertyValue value) throws SVNException {
        try {
            delegate.changeDirProperty(path, value);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void closeDir() throws SVNException {
        try {
            delegate.closeDir();
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void addFile(String path, String copyPath, long copyRevision) throws SVNException {
        // Same leading-slash stripping as addDir.
        if (copyPath != null) {
            copyPath = PathUtils.stripLeadingSlash(copyPath);
        }
        try {
            delegate.addFile(path, copyPath, copyRevision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void openFile(String path, long baseRevision) throws SVNException {
        try {
            delegate.openFile(path, baseRevision);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue value) throws SVNException {
        try {
            delegate.changeFileProperty(path, propertyName, value);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void closeFile(String path, String textChecksum) throws SVNException {
        try {
            delegate.closeFile(path, textChecksum);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * The return after the catch blocks is reached only if handleError returns without throwing,
     * as an override could; the caller then gets null instead of commit info.
     */
    @Override
    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            return delegate.closeEdit();
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
        return null;
    }

    @Override
    public void abortEdit() throws SVNException {
        try {
            delegate.abortEdit();
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        try {
            delegate.applyTextDelta(path, baseChecksum);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * Same fallback as closeEdit: the result is null if handleError returns normally.
     */
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        try {
            return delegate.textDeltaChunk(path, diffWindow);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
        return null;
    }

    @Override
    public void textDeltaEnd(String path) throws SVNException {
        try {
            delegate.textDeltaEnd(path);
        } catch (RepoException repoExcetion) {
            handleError(repoExcetion);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * Cancellation becomes an SVNCancelException with SVNErrorCode.CANCELLED, which callers can
     * catch separately. Any other exception goes to SVNErrorManager.error with
     * SVNErrorCode.UNKNOWN, with the exception as cause. The method is protected, so a subclass
     * can change this mapping.
     */
    protected void handleError(Exception repoException) throws SVNException {
        if (repoException instanceof CancelException) {
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, repoException));
        } else {
            SVNErrorManager.error(
                    SVNErrorMessage.create(SVNErrorCode.UNKNOWN, repoException),
                    repoException, SVNLogType.DEFAULT);
        }
    }
}
