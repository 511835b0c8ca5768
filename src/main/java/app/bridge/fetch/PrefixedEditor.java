/*
 * Wraps another DeltaEditor so that an edit driven with relative paths lands under a fixed prefix
 * in the delegate. Every path argument, and every non-null copy-from path, is joined onto the
 * prefix before forwarding; calls without a path pass through unchanged. openRoot opens the
 * delegate root and then the directories of the prefix, using an EditItem registered through
 * addEntry instead of a plain openDir where one exists. closeEdit closes one directory per prefix
 * segment before ending the delegate edit, so addEntry only has effect if it is called before
 * openRoot.
 */
package app.bridge.fetch;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.errors.CancelException;
import app.errors.RepoException;
import app.soldevel.PathUtils;
import app.repo.ops.Branch;

public class PrefixedEditor implements DeltaEditor
{
    private final String prefix;
    private final DeltaEditor delegate;
    /**
     * Number of segments in the prefix, which is how many closeDir calls closeEdit issues; for the
     * prefix a/b this is 2.
     */
    private final int depth;
    /**
     * Holds EditItems keyed by their path and is read only in openRoot. Keys must match the path
     * strings that PathUtils.segmentRange yields for the prefix, or they are never found.
     */
    private final Map openedEntries;

    public PrefixedEditor(DeltaEditor delegate, String prefix) {
        this.delegate = delegate;
        this.prefix   = prefix;

        this.depth = PathUtils.countSegments(prefix);
        this.openedEntries = new HashMap();
    }

    public void addEntry(EditItem entry) {
        // A second entry with the same path replaces the first.
        openedEntries.put(entry.getPath(), entry);
    }

    //--- DeltaEditor INTERFACE -------------------------------------------------

    public void beginNode(Branch target, String copyPath, long copyRev) throws RepoException {
        // Only the copy source gets the prefix. The target is a Branch and passes as is, and a
        // null copyPath stays null.
        delegate.beginNode(target, (copyPath == null) ? null : PathUtils.joinPath(prefix, copyPath), copyRev);
    }

    public void beginNodeRevision(Branch target, long revNumber) throws RepoException, SVNException {
        delegate.beginNodeRevision(target, revNumber);
    }

    public void finishNode() throws RepoException {
        delegate.finishNode();
    }

    public void endNode(Branch target) throws RepoException {
        delegate.endNode(target);
    }

    public void targetRevision(long revNumber) throws CancelException, SVNException
    {
        delegate.targetRevision(revNumber);
    }

    public void openRoot(long revNumber) throws RepoException, IOException, SVNException
    {
        delegate.openRoot(revNumber);

        // Runs over the prefix directories yielded by PathUtils.segmentRange, giving each one the
        // root revision, so the delegate already has the prefix open before any relative path
        // arrives.
        for (String dir : (Iterable<String>)PathUtils.segmentRange(prefix, 1, true)) {
            EditItem entry = (EditItem)openedEntries.get(dir);
            if (entry == null)
                delegate.openDir(dir, revNumber);
            else
                entry.applyOpen(delegate, revNumber);
        }
    }

    public void deleteEntry(String path, long revNumber) throws RepoException, IOException, SVNException
    {
        delegate.deleteEntry(PathUtils.joinPath(prefix, path), revNumber);
    }

    public void absentDir(String path) throws RepoException, IOException, SVNException
    {
        delegate.absentDir(PathUtils.joinPath(prefix, path));
    }

    public void absentFile(String path) throws RepoException, IOException, SVNException
    {
        delegate.absentFile(PathUtils.joinPath(prefix, path));
    }

    public void addDir(String path, String copyFromPath, long copyFromRev) throws RepoException, IOException, SVNException
    {
        delegate.addDir(PathUtils.joinPath(prefix, path),
                        (copyFromPath == null) ? null : PathUtils.joinPath(prefix, copyFromPath),
                        copyFromRev);
    }

    public void openDir(String path, long baseRev) throws RepoException, IOException, SVNException
    {
        delegate.openDir(PathUtils.joinPath(prefix, path), baseRev);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException, SVNException
    {
        // Directory property changes carry no path and apply to the directory the delegate
        // currently has open, so they need no prefix.
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() throws RepoException, IOException, SVNException
    {
        // This only closes directories opened during the edit itself; the prefix directories stay
        // open until closeEdit.
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRev) throws RepoException, IOException, SVNException
    {
        delegate.addFile(PathUtils.joinPath(prefix, path),
                         (copyFromPath == null) ? null : PathUtils.joinPath(prefix, copyFromPath),
                         copyFromRev);
    }

    public void openFile(String path, long baseRev) throws RepoException, IOException, SVNException
    {
        delegate.openFile(PathUtils.joinPath(prefix, path), baseRev);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value)
            throws RepoException, IOException, SVNException
    {
        delegate.changeFileProperty(PathUtils.joinPath(prefix, path), name, value);
    }

    public void closeFile(String path, String textChecksum) throws RepoException, IOException, SVNException
    {
        delegate.closeFile(PathUtils.joinPath(prefix, path), textChecksum);
    }

    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException
    {
        // Closes one directory per prefix segment to unwind those opened in openRoot, then ends
        // the delegate edit. Calling this without a preceding openRoot would close directories
        // that were never opened here.
        for (int idx = 0; idx < depth; ++idx)
            delegate.closeDir();

        return delegate.closeEdit();
    }

    public void abortEdit() throws RepoException, IOException, SVNException
    {
        // The prefix directories are not closed on abort; the call goes straight to the delegate.
        delegate.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) throws RepoException, IOException, SVNException
    {
        delegate.applyTextDelta(PathUtils.joinPath(prefix, path), baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow)
            throws RepoException, IOException, SVNException
    {
        // The stream returned for the chunk comes from the delegate; only the path is rewritten on
        // the way in.
        return delegate.textDeltaChunk(PathUtils.joinPath(prefix, path), diffWindow);
    }

    public void textDeltaEnd(String path) throws RepoException, IOException, SVNException
    {
        delegate.textDeltaEnd(PathUtils.joinPath(prefix, path));
    }

    public void flush() throws RepoException
    {
        delegate.flush();
    }
}
