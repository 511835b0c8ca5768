/*
 * Sits in front of another delta editor and holds back directory adds and opens, file opens, and
 * property changes on queued added directories. A node reaches the next editor only when something
 * beneath it actually changes. Calls that carry a change (delete, absent entry, file add, file
 * property, text delta, abort, or a directory add that must go through) first replay the whole
 * queue in arrival order and then forward themselves. Closing a node whose open is still queued
 * pops that node from the tail, so untouched parts of the tree are never sent. Root open, target
 * revision, closeEdit and flush pass straight through.
 */
package app.bridge.fetch;

import app.soldevel.Layout;
import app.repo.ops.Branch;
import app.repo.ops.Notifier;
import app.repo.tree.ReplayEditor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import app.errors.CancelException;
import app.errors.RepoException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * DeferredEditor2 - a delta editor wrapper that queues directory adds and
 * opens, file opens and some directory property changes, and forwards them
 * to the underlying editor only when a change that needs them arrives.
 * Queued nodes that are closed without such a change are dropped.
 */
public class DeferredEditor2 implements DeltaEditor {
    /** Underlying editor that performs actual work with paths. Not null. */
    private final DeltaEditor next;
    /** Queue of edit operations. Not null. */
    private final LinkedList<EditOperation> pending;
    /** Set to forward directory adds and property changes at once. */
    private final boolean eager;
    /** Used to check whether an added directory is forwarded at once. */
    private Layout copySources;
    /** Used to check whether a directory property change is forwarded at once. */
    private Notifier pathFilter;

    /**
     * With the eager flag set, every addDir and changeDirProperty is forwarded at once, but opens
     * are still queued.
     */
    public DeferredEditor2(DeltaEditor next, boolean g) {
        this.next = next;
        pending = new LinkedList<>();
        eager = g;
    }

    /**
     * Optional; when it is null, hasCopySource is false and only eager mode or an explicit copy
     * path forwards an add at once.
     */
    public void setCopySources(Layout f) {
        copySources = f;
    }

    /**
     * Optional; when it is null, every directory property change is forwarded at once.
     */
    public void setPathFilter(Notifier f) {
        pathFilter = f;
    }

    @Override
    public void beginNode(Branch branch, String path, long newRevision) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void beginNodeRevision(Branch branch, long newRevision) {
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
    public void targetRevision(long r) throws CancelException, SVNException {
        next.targetRevision(r);
    }
    
    @Override
    public void openRoot(long r) throws RepoException, IOException, SVNException {
        next.openRoot(r);
    }

    @Override
    public void deleteEntry(String path, long r) throws RepoException, IOException,
            SVNException {
        // Flushing first puts the queued parent opens ahead of the change, so the next editor
        // receives the path inside directories it has opened.
        flushPending();
        next.deleteEntry(path, r);
    }

    @Override
    public void absentDir(String path) throws RepoException, IOException, SVNException {
        flushPending();
        next.absentDir(path);
    }

    @Override
    public void absentFile(String path) throws RepoException, IOException, SVNException {
        flushPending();
        next.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyPath, long r) throws RepoException, IOException,
            SVNException {
        // For example, addDir("a/b", null, 5) with eager off and no spec for "a/b" is only queued.
        if (eager || copyPath != null || hasCopySource(path)) {
            flushPending();
            next.addDir(path, copyPath, r);
        } else {
            pending.add(new EditOperation(
                false, path, r, EditAction.ADD, copyPath, null, null
            ));
        }
    }

    @Override
    public void openDir(String path, long r) {
        // Opens are always queued, even in eager mode, and reach the next editor only through
        // flushPending.
        pending.add(new EditOperation(
            false, path, r, EditAction.OPEN, null, null, null
        ));
    }

    @Override
    public void changeDirProperty(String n, SVNPropertyValue p) throws RepoException,
            IOException, SVNException {
        if (eager ||
            !hasPendingAdd() ||
            pathFilter == null ||
            ReplayEditor.isSpecialProperty(n, withFlagCleared(pathFilter))) {
            flushPending();
            next.changeDirProperty(n, p);
        } else {
            // Queued with a null path and revision -1, because it applies to the added directory
            // queued before it.
            pending.add(new EditOperation(
                false, null, -1, EditAction.CHANGE_PROPERTY, null, n, p
            ));
        }
    }

    @Override
    public void closeDir() throws RepoException, IOException, SVNException {
        // A non-empty queue means the node being closed was never forwarded: each flush empties
        // the queue, so every queued node opened after the last forwarded one.
        if (pending.size() > 0) {
            dropLastOpen();
        } else {
            next.closeDir();
        }
    }

    @Override
    public void addFile(String n, String p, long r) throws RepoException,
            IOException, SVNException {
        flushPending();
        next.addFile(n, p, r);
    }

    @Override
    public void openFile(String n, long r) {
        pending.add(new EditOperation(
            true, n, r, EditAction.OPEN, null, null, null
        ));
    }

    @Override
    public void changeFileProperty(String n, String p, SVNPropertyValue v) throws RepoException,
            IOException, SVNException {
        flushPending();
        next.changeFileProperty(n, p, v);
    }

    @Override
    public void closeFile(String n, String x) throws RepoException, IOException, SVNException {
        if (pending.size() > 0) {
            dropLastOpen();
        } else {
            next.closeFile(n, x);
        }
    }

    @Override
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException {
        return next.closeEdit();
    }

    @Override
    public void abortEdit() throws RepoException, IOException, SVNException {
        flushPending();
        next.abortEdit();
    }

    @Override
    public void applyTextDelta(String n, String b) throws RepoException, IOException,
            SVNException {
        flushPending();
        next.applyTextDelta(n, b);
    }

    @Override
    public OutputStream textDeltaChunk(String s, SVNDiffWindow w) throws RepoException,
            IOException, SVNException {
        flushPending();
        return next.textDeltaChunk(s, w);
    }

    @Override
    public void textDeltaEnd(String n) throws RepoException, IOException, SVNException {
        flushPending();
        next.textDeltaEnd(n);
    }

    @Override
    public void flush() throws RepoException {
        next.flush();
    }
    
    /**
     * Called to forward all queued operations to the underlying editor.
     */
    private void flushPending() throws RepoException, IOException, SVNException {
        // Replays in arrival order, so each parent reaches the next editor before its children and
        // before the property changes queued for it.
        for (EditOperation op : pending) {
            op.applyTo(next);
        }
        // The queue is cleared only after the loop, so it is left intact if applyTo throws.
        pending.clear();
    }
    
    /**
     * Called when a queued node is closed: drops queued operations up to and
     * including the latest open or add.
     */
    private void dropLastOpen() {
        boolean open;
        // Pops from the tail until an OPEN or ADD is removed, taking that node's queued property
        // changes with it. For example, [OPEN a, ADD a/b, PROP] becomes [OPEN a]. A property
        // change is queued only after an ADD, so the loop finds a node before the list empties.
        do {
            EditOperation op = pending.removeLast();
            open = op.kind == EditAction.OPEN ||
                   op.kind == EditAction.ADD;
        } while (!open);
    }

    private boolean hasCopySource(String path) {
        return copySources != null ? copySources.findSpecForRef(path) != null : false;
    }

    private boolean hasPendingAdd() {
        // Decides by the latest queued node and skips property changes: [ADD x, OPEN x/y] gives
        // false, [OPEN x, ADD x/y, PROP] gives true, and an empty queue gives false.
        for (int i = pending.size() - 1; i >= 0; i--) {
            EditOperation op = pending.get(i);
            if (op.kind == EditAction.OPEN) {
                return false;
            }
            if (op.kind == EditAction.ADD) {
                return true;
            }
        }
        return false;
    }

    private Notifier withFlagCleared(Notifier f) {
        // Copies the first four flags and passes false as the fifth; the filter that was passed in
        // is left unchanged.
        return new Notifier(f.isProcessExternals(),
                            f.isProcessIgnores(),
                            f.isProcessEols(),
                            f.isProcessTags(),
                            false);
    }
}
