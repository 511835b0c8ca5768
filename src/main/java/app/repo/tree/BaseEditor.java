package app.repo.tree;

import app.soldevel.PathUtils;
import app.repo.ops.CommitPair;
import app.repo.ops.NodeKind;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.WalkListener;
import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * Extension to work with directory walker types.
 */
public abstract class BaseEditor implements WalkListener {
    /**
     * The path grows in begin and shrinks in end, so begin/end calls must be strictly paired.
     */
    private String currentPath;

    /**
     * The last tree passed to deleteReplacedEntry. Entries below it get no further open callbacks. It is
     * never cleared.
     */
    private String lastHandledPath;

    /**
     * Called for a modification where both entries are trees.
     */
    protected abstract void updateDirectory(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called for a modification where both entries are files.
     */
    protected abstract void updateFile(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called for an addition of a tree.
     */
    protected abstract void addDirectory(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called for an addition of a file.
     */
    protected abstract void addFile(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called for a deletion of a tree; entries below it get no further callbacks.
     */
    protected abstract void deleteReplacedEntry(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called for a deletion of a file.
     */
    protected abstract void deleteEntry(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    protected abstract void abortDirReplacedByFile(String path, String name, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called on leaving an added or modified tree.
     */
    protected abstract void closeDirectory(String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    /**
     * Called on leaving an added or modified file.
     */
    protected abstract void skipDirectory(String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2);

    /**
     * Called for entries not handled otherwise.
     */
    protected abstract void abortUnsupported(String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException;

    public BaseEditor(String path) {
        this.currentPath = (path == null) ? "" : path;
    }

    /**
     * Called before entering each entry.
     */
    public void begin(CommitPair pair) throws RepoException, IOException, SVNException {
        SubmoduleRecord info = pair.getEntry(0);
        SubmoduleRecord info2 = pair.getEntry(1);

        // enter into current path
        String name = info.isMissing() ? info2.getUrl() : info.getUrl();
        this.currentPath = PathUtils.joinPath(this.currentPath, name);

        // Classified by availability: first not available and second available, then the reverse,
        // then neither. Both available falls to onUnchanged.
        if (this.isAddition(info, info2)) {
            this.handleOpenDirectory(this.currentPath, name, pair, info, info2);
        } else if (this.isDeletion(info, info2)) {
            this.handleAddOrReplace(this.currentPath, name, pair, info, info2);
        } else if (this.isModification(info, info2)) {
            this.handleReplaceNode(this.currentPath, name, pair, info, info2);
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    /**
     * Called after leaving each edit entry.
     */
    public void end(CommitPair pair) throws RepoException, IOException, SVNException {
        // leave current path
        this.currentPath = PathUtils.parentPath(this.currentPath);

        SubmoduleRecord info = pair.getEntry(0);
        SubmoduleRecord info2 = pair.getEntry(1);
        if (this.isAddition(info, info2)) {
            // nothing to do on leaving an addition
        } else if (this.isDeletion(info, info2)) {
            this.dispatchDelete(this.currentPath, pair, info, info2);
        } else if (this.isModification(info, info2)) {
            this.dispatchDelete(this.currentPath, pair, info, info2);
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    private void dispatchDelete(String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException  {
        NodeKind state = info2.getState();
        if (state.isFile()) {
            this.skipDirectory(path, pair, info, info2);
        } else if (state.isTree()) {
            this.closeDirectory(path, pair, info, info2);
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    private void handleOpenDirectory(String absPath, String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException  {
        // skip entries below the last handled tree
        if (this.lastHandledPath != null &&
            PathUtils.isPathPrefix(absPath, this.lastHandledPath, false)) {
            return;
        }

        NodeKind state = info.getState();
        if (state.isFile()) {
            this.deleteEntry(absPath, path, pair, info, info2);
        } else if (state.isTree()) {
            this.deleteReplacedEntry(absPath, path, pair, info, info2);
            // Recorded after the callback, so the tree itself is handled once and its subtree is
            // suppressed afterwards.
            this.lastHandledPath = absPath;
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    private void handleAddOrReplace(String absPath, String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException  {
        NodeKind state = info2.getState();
        if (state.isFile()) {
            this.addFile(absPath, path, pair, info, info2);
        } else if (state.isTree()) {
            this.addDirectory(absPath, path, pair, info, info2);
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    private void handleReplaceNode(String absPath, String path, CommitPair pair, SubmoduleRecord info, SubmoduleRecord info2) throws RepoException, IOException, SVNException  {
        NodeKind state = info.getState();
        NodeKind state2 = info2.getState();

        // On a kind change, the old side is dispatched first with DEFAULT as the new entry, then
        // the new side with DEFAULT as the old one. The old side may be skipped under
        // lastHandledPath.
        if (state.isFile() != state2.isFile() || state.isTree() != state2.isTree()) {
            // kinds differ: handle as removal of the old entry and addition of the new one
            this.handleOpenDirectory(absPath, path, pair, info, SubmoduleRecord.DEFAULT);
            this.handleAddOrReplace(absPath, path, pair, SubmoduleRecord.DEFAULT, info2);
        } else if (state.isFile()) {
            this.updateFile(absPath, path, pair, info, info2);
        } else if (state.isTree()) {
            this.updateDirectory(absPath, path, pair, info, info2);
        } else {
            this.abortUnsupported(this.currentPath, pair, info, info2);
        }
    }

    // Utils

    /**
     * When previous node was available and new does not.
     */
    private boolean isDeletion(SubmoduleRecord info, SubmoduleRecord info2) {
        return info.isMissing() && !info2.isMissing();
    }

    /**
     * When previous node was not available and new does.
     */
    private boolean isAddition(SubmoduleRecord info, SubmoduleRecord info2) {
        return !info.isMissing() && info2.isMissing();
    }

    /**
     * When previous and new node both not available.
     */
    private boolean isModification(SubmoduleRecord info, SubmoduleRecord info2) {
        return !info.isMissing() && !info2.isMissing();
    }
}
