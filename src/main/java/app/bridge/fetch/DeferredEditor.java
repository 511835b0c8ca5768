/*
 * Holds edits registered ahead of time, keyed by path, and replays them into the delegate editor
 * when the edit drive reaches that path or closes a directory above it. Each add or open of a
 * directory or file first looks in the pending map. A hit is handed to the EditCallback policy,
 * and a miss is forwarded unchanged. currentPath tracks the open node and moves to the parent on
 * each close, so calls have to arrive in nesting order starting from openRoot. closeDir first runs
 * flushPending, which opens the intermediate directories, applies and closes the pending items it
 * selects, and returns to where it started; closeEdit then requires that nothing is left pending.
 */
package app.bridge.fetch;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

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
 * A DeferredEditor is an editor which stores pending edits by their paths and
 * issues them to the delegate when their path is visited or a parent
 * directory is closed.
 */
public class DeferredEditor implements DeltaEditor {
    
    /**
     * Maps a path string to its EditItem, using raw types so each get is cast. put replaces any
     * earlier item for the same path, and an entry is removed once a visit or a flush applies it.
     */
    final private Map pending;
    final private DeltaEditor delegate;
    /**
     * Decides what happens when a visited path has a pending item; it starts as
     * EditCallback.RECURSE and can be replaced through setPolicy.
     */
    private EditCallback policy;
    /**
     * Currently open path
     */
    private String currentPath;

    /**
     * Starts at the root with an empty pending map.
     */
    public DeferredEditor(DeltaEditor delegate) {
        this.delegate = delegate;
        this.pending = new HashMap();
        this.currentPath = "";
        this.policy = EditCallback.RECURSE;
    }

    /**
     * The node-level DeltaEditor calls are not supported by this editor and throw
     * UnsupportedOperationException.
     */
    @Override
    public void beginNode(Branch branch, String copyPath, long copyRevision) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beginNodeRevision(Branch branch, long fromRevision) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void finishNode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endNode(Branch branch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void targetRevision(long revision) throws CancelException, SVNException {
        this.delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long baseRevision) throws RepoException, IOException, SVNException {
        // The root is the empty path, the same value closeEdit checks for at the end.
        currentPath = "";
        delegate.openRoot(baseRevision);
    }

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
     * With a pending item, the policy decides. When visitAddDir returns true, the item leaves
     * pending and applyNoop is sent to the delegate. When it returns false, the item stays pending
     * and closeDir later passes it to visitCloseDir instead of a plain closeDir.
     */
    @Override
    public void addDir(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        this.currentPath = path;
        EditItem item = (EditItem) pending.get(path);
        if (item != null) {
            if (policy.visitAddDir(delegate, item, copyPath, copyRevision)) {
                // Removing the item before applyNoop means the later closeDir lookup finds nothing
                // for this path and sends an ordinary closeDir.
                pending.remove(path);
                item.applyNoop(delegate);
            }
        } else {
            delegate.addDir(path, copyPath, copyRevision);
        }
    }

    /**
     * Same rule as addDir, with visitOpenDir and the base revision.
     */
    @Override
    public void openDir(String path, long baseRevision) throws RepoException, IOException, SVNException {
        this.currentPath = path;
        EditItem item = (EditItem) pending.get(path);
        if (item != null) {
            if (policy.visitOpenDir(delegate, item, baseRevision)) {
                pending.remove(path);
                item.applyNoop(delegate);
            }
        } else {
            delegate.openDir(path, baseRevision);
        }
    }

    @Override
    public void changeDirProperty(String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeDirProperty(propertyName, value);
    }

    @Override
    public void closeDir() throws RepoException, IOException, SVNException {
        // Pending items are flushed while this directory is still open on the delegate.
        // flushPending restores currentPath, so the lookup that follows concerns this directory
        // itself.
        flushPending();

        EditItem item = (EditItem) this.pending.get(currentPath);
        if (item != null) {
            policy.visitCloseDir(delegate, item);
        } else {
            delegate.closeDir();
        }
        this.currentPath = PathUtils.parentPath(this.currentPath);
    }

    /**
     * Same rule as addDir, with visitAddFile. An item kept pending here is passed to
     * visitCloseFile when the file closes.
     */
    @Override
    public void addFile(String path, String copyPath, long copyRevision) throws RepoException, IOException, SVNException {
        this.currentPath = path;
        EditItem item = (EditItem) pending.get(path);
        if (item != null) {
            if (policy.visitAddFile(delegate, item, copyPath, copyRevision)) {
                pending.remove(path);
                item.applyNoop(delegate);
            }
        } else {
            delegate.addFile(path, copyPath, copyRevision);
        }
    }

    @Override
    public void openFile(String path, long baseRevision) throws RepoException, IOException, SVNException {
        this.currentPath = path;
        EditItem item = (EditItem) pending.get(path);
        if (item != null) {
            if (policy.visitOpenFile(delegate, item, baseRevision)) {
                pending.remove(path);
                item.applyNoop(delegate);
            }
        } else {
            delegate.openFile(path, baseRevision);
        }
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue value)
            throws RepoException, IOException, SVNException {
        delegate.changeFileProperty(path, propertyName, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws RepoException, IOException, SVNException {
        // A file has to be closed right after it was opened: addFile and openFile set currentPath
        // to the file's path, and no other call in between changes it.
        Check.check(path.equals(currentPath));

        EditItem item = (EditItem) pending.get(currentPath);
        if (item != null) {
            policy.visitCloseFile(delegate, item, textChecksum);
        } else {
            delegate.closeFile(path, textChecksum);
        }
        this.currentPath = PathUtils.parentPath(this.currentPath);
    }

    @Override
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException {
        // closeEdit is only valid back at the root, after every directory has been closed. After
        // the flush, the size check requires that no item remains pending.
        Check.check("".equals(this.currentPath));
        flushPending();
        this.currentPath = "";
        Check.check(pending.size() == 0);
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws RepoException, IOException, SVNException {
        // Pending items and currentPath are kept; reset clears them.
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

    /**
     * Takes effect from the next visit or close; items already pending are not changed.
     */
    public void setPolicy(EditCallback policy) {
        this.policy = policy;
    }

    /**
     * Drops every pending item and returns to the root without calling the delegate; the policy is
     * kept.
     */
    public void reset() {
        this.pending.clear();
        this.currentPath = "";
    }

    /**
     * Wraps the arguments in a DefaultEditItem keyed by path, so a second registration for the
     * same path replaces the first.
     */
    public void registerPending(String path, boolean isFile, boolean isAdd, String copyPath, long copyRevision) {
        DefaultEditItem item = new DefaultEditItem(path, isFile, isAdd, copyPath, copyRevision);
        pending.put(path, item);
    }

    public void registerPendingSimple(String path, boolean isFile, boolean isAdd) {
        // Registers with no copy source: a null copy path and revision -1.
        registerPending(path, isFile, isAdd, null, -1);
    }

    public void addPendingEdit(EditItem item) {
        // Keyed by the item's own getPath value, which is the key the visit methods look up.
        pending.put(item.getPath(), item);
    }

    /**
     * Outputs the pending entries below the current path to the underlying
     * delegate, and returns to the path that was current on entry.
     */
    private void flushPending() throws RepoException, IOException, SVNException {
        // Matching items are gathered into a TreeSet first. That gives them in EditItem's natural
        // order, and it lets the loop below remove entries from pending without iterating its
        // keySet at the same time.
        SortedSet set = new TreeSet();

        // depth is the number of path segments open on the delegate. It rises with each forced
        // openDir and each applied item, and drops back in closeDirsTo.
        int depth = PathUtils.countSegments(this.currentPath);

        String startPath = this.currentPath;
        int initialDepth = depth;

        for (String path : (Set<String>) pending.keySet()) {
            EditItem item = (EditItem) pending.get(path);
            if (PathUtils.isPathPrefix(path, currentPath, true)) {
                set.add(item);
            }
        }

        EditItem lastItem = null;
        for (EditItem item : (SortedSet<EditItem>) set) {
            String itemPath = item.getPath();
            // item lies outside the current path
            if (!PathUtils.isPathPrefix(itemPath, currentPath, true)) {
                // lastItem is null only for the first item, which was selected as lying under the
                // start path, so nothing has been opened yet that would need closing.
                if (lastItem != null) {
                    // The depth to return to is the number of leading segments the new item shares
                    // with the last applied path.
                    int itemDepth = PathUtils.commonSegmentCount(itemPath, currentPath);

                    // close back from depth to itemDepth
                    closeDirsTo(lastItem, depth, itemDepth);
                    depth = itemDepth;
                }
            }

            // Opens each directory between the current depth and the item with revision -1,
            // raising depth by one for each. These opens go straight to the delegate and skip the
            // pending map and the policy.
            for (String p : (Iterable<String>) PathUtils.segmentRange(itemPath, depth + 1, false)) {
                delegate.openDir(p, -1);
                Check.getLogger().info("(force visit): openDir " + p);
                depth++;
            }

            // The item is left open after applyNoop; the next closeDirsTo call closes it through
            // applyClose.
            item.applyOpen(delegate, -1);
            item.applyNoop(delegate);

            // The item itself counts as one level, which is the step closeDirsTo covers with
            // applyClose instead of closeDir.
            depth++;
            lastItem = item;
            currentPath = itemPath;
            pending.remove(itemPath);
        }
        // close back to the starting depth
        if (lastItem != null) {
            // Closes the last item and every directory opened after it, back to the depth on
            // entry; the check below confirms that currentPath is back at startPath.
            closeDirsTo(lastItem, depth, initialDepth);
        }
        Check.check(currentPath.equals(startPath));
    }

    /**
     * Closes the given item and the directories above it, going back from
     * <code>fromDepth</code> to <code>toDepth</code>, and truncates the current
     * path to <code>toDepth</code> segments.
     * 
     * @param item the item to close first
     * @param fromDepth start depth
     * @param toDepth end depth
     */
    private void closeDirsTo(EditItem item, int fromDepth, int toDepth)
            throws RepoException, IOException, SVNException {
        // Worked case: fromDepth 4 and toDepth 1 give count 3, so the item is closed with a null
        // checksum and two closeDir calls follow. With count 0 or 1 the item is still closed, but
        // no directory is.
        int count = fromDepth - toDepth;
        // close back from depth to itemDepth
        item.applyClose(delegate, null);
        for (int j = 0; j < count - 1; j++) {
            delegate.closeDir();
        }
        // Keeps currentPath in step with what is open on the delegate, so the next item's shared
        // segment count is measured from the right place.
        this.currentPath = PathUtils.truncateToSegments(currentPath, toDepth);
    }
}
