/*
 * Passes delta editor calls to the next editor and also emits the closeDir calls needed to leave
 * the directory most recently added or opened. Before each addDir or openDir, and at closeEdit,
 * closeDirsOutside closes the directories of the tracked path that the new path does not share.
 * The new path then becomes the tracked one. openRoot must come first because it sets the tracked
 * path to the root. closeDir, finishNode and endNode do not change the tracked path.
 */
package app.bridge.fetch;

import app.soldevel.PathUtils;
import app.repo.ops.Branch;

import java.io.IOException;
import java.io.OutputStream;

import app.errors.CancelException;
import app.errors.RepoException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Delta editor wrapper that tracks the current directory. Before a directory
 * outside of the current one is added or opened, and before the edit is
 * closed, the underlying editor gets a closeDir call for each directory
 * that is left.
 */
public class PathTrackingEditor implements DeltaEditor {
    /** Underlying event handler. Not null. */
    private final DeltaEditor next;
    /** Path of the current directory. */
    private String currentDir;

    public PathTrackingEditor(DeltaEditor next) {
        this.next = next;
    }

    @Override
    public void targetRevision(long r) throws CancelException, SVNException {
        next.targetRevision(r);
    }

    @Override
    public void openRoot(long r) throws RepoException, IOException, SVNException {
        next.openRoot(r);
        // Set only once the root has opened; before that, currentDir is null and closeDirsOutside
        // would fail on it.
        currentDir = "";
    }

    @Override
    public void deleteEntry(String n, long r) throws RepoException, IOException, SVNException {
        next.deleteEntry(n, r);
    }

    @Override
    public void absentDir(String n) throws RepoException, IOException, SVNException {
        next.absentDir(n);
    }

    @Override
    public void absentFile(String n) throws RepoException, IOException, SVNException {
        next.absentFile(n);
    }

    @Override
    public void addDir(String path, String p, long r) throws RepoException, 
            IOException, SVNException {
        closeDirsOutside(path);
        // Directories that are being left are closed before the add, so the next editor receives
        // the closes and the new directory in nesting order.
        next.addDir(path, p, r);
        currentDir = path;
    }

    @Override
    public void openDir(String path, long r) throws RepoException, IOException, SVNException {
        closeDirsOutside(path);
        next.openDir(path, r);
        currentDir = path;
    }

    @Override
    public void changeDirProperty(String n, SVNPropertyValue v) throws RepoException, 
            IOException, SVNException {
        next.changeDirProperty(n, v);
    }

    @Override
    public void closeDir() throws RepoException, IOException, SVNException {
        // Forwarded without updating currentDir, so the tracked path still names the directory
        // that was just closed.
        next.closeDir();
    }

    @Override
    public void addFile(String n, String p, long r) throws RepoException,
            IOException, SVNException {
        next.addFile(n, p, r);
    }

    @Override
    public void openFile(String n, long r) throws RepoException, IOException, SVNException {
        next.openFile(n, r);
    }

    @Override
    public void changeFileProperty(String n, String p, SVNPropertyValue v) throws RepoException,
            IOException, SVNException {
        next.changeFileProperty(n, p, v);
    }

    @Override
    public void closeFile(String n, String x) throws RepoException, IOException, SVNException {
        next.closeFile(n, x);
    }

    @Override
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException {
        // Closing toward the root path closes every open directory below the root. The root itself
        // is not closed here, and currentDir is not reset.
        closeDirsOutside("");
        return next.closeEdit();
    }

    @Override
    public void abortEdit() throws RepoException, IOException, SVNException {
        next.abortEdit();
    }

    @Override
    public void applyTextDelta(String n, String b) throws RepoException, IOException, SVNException {
        next.applyTextDelta(n, b);
    }

    @Override
    public OutputStream textDeltaChunk(String c, SVNDiffWindow w) throws RepoException, 
            IOException, SVNException {
        return next.textDeltaChunk(c, w);
    }

    @Override
    public void textDeltaEnd(String n) throws RepoException, IOException, SVNException {
        next.textDeltaEnd(n);
    }

    @Override
    public void flush() throws RepoException {
        next.flush();
    }

    @Override
    public void beginNodeRevision(Branch branch, long n) 
        throws RepoException, SVNException {
        next.beginNodeRevision(branch, n);
    }

    @Override
    public void beginNode(Branch branch, String key, long n) 
        throws RepoException {
        next.beginNode(branch, key, n);
    }

    /**
     * Does nothing and is not forwarded, unlike beginNode.
     */
    @Override
    public void finishNode() {
    }

    @Override
    public void endNode(Branch branch) {
        throw new UnsupportedOperationException();
    }

    protected void closeDirsOutside(String path) throws RepoException, IOException, SVNException {
        int p = path.length();
        int i = currentDir.length();
        // Returns early when path lies strictly under currentDir. The prefix must be followed by
        // '/', so with current "a/b" the path "a/b/c" returns here but "a/bc" does not.
        if (p > i && path.charAt(i) == '/' && path.substring(0, i).equals(currentDir)) {
            return;
        }
        // Closes the segments of currentDir that path does not share. For example, current "a/b/c"
        // and path "a/d" share one segment of three, so two closeDir calls are made; re-entering
        // the same path shares all segments and closes none.
        int n = PathUtils.commonSegmentCount(currentDir, path);
        int d = PathUtils.countSegments(currentDir);
        for (int j = 0; j < d - n; j++) {
            next.closeDir();
        }
    }
}
