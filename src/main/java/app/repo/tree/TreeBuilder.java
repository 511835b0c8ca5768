/*
 * Walks several EditContext cursors side by side, one per tree, through a MultiNodeWalker that
 * advances them together level by level. build loops until the outermost state is exhausted: each
 * advance pushes a path segment and fires the listener's begin, and the walk goes one level deeper
 * only when some cursor's current entry is a tree and the MatchRule accepts; any other begin is
 * followed at once by end and a path pop. getEntry and openStream expose each cursor's current
 * entry to the listener and rule during these callbacks. Cursors are added before build, and reset
 * restores the default comparator, rule and listener.
 */
package app.repo.tree;

import app.errors.RepoException;
import app.repo.ops.CommitPair;
import app.repo.ops.MatchRule;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.WalkListener;
import app.soldevel.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class TreeBuilder implements CommitPair {
    /**
     * Shared comparator installed by reset; TreeReplay.reset also sorts with it.
     */
    public static final Comparator ENTRY_ORDER = new AttributeOrder();

    MatchRule writer;
    Comparator comparator;
    protected String path;
    protected final ArrayList entries = new ArrayList();
    /**
     * Current walker level: null outside build, replaced by its duplicate when a directory is
     * entered and by its parent when a level is exhausted.
     */
    protected MultiNodeWalker state;

    /**
     * Number of pushed segments, reported by getBase and kept in step with path by pushPath and
     * popPath.
     */
    private int depth;
    private WalkListener flags;
    private boolean flatten;

    public TreeBuilder() {
        this.flatten = false;
        this.reset();
    }

    public int getCount() {
        return this.entries.size();
    }

    public int getBase() {
        return this.depth;
    }

    public String getName() {
        return this.path;
    }

    public void setFlags(WalkListener flags) {
        this.flags = flags;
    }

    public void setWriter(MatchRule writer) {
        this.writer = writer;
    }

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    public void addCursor(EditContext cursor) {
        this.entries.add(cursor);
    }

    public void build() throws RepoException, IOException, SVNException {
        // Check whether the size of entries (a list) is 0. Abort work in
        // this case.
        if (this.entries.size() == 0) {
            return;
        }
        this.state = new MultiNodeWalker(this, this.entries);
        MultiNodeWalker stashedState = null;
        // Flatten mode seeds a second walker with each cursor's root entry and opens one begin for
        // the root, closed by the end after the outermost state is exhausted.
        if (this.flatten) {
            stashedState = new MultiNodeWalker(this, this.entries.size(), null);
            this.seedStates(stashedState);
            this.flags.begin(this);
        }
        while (true) {
            if (!this.state.advanceAll()) {
                // This level is exhausted: return to the enclosing walker, then close the
                // directory that was entered to reach it.
                this.state = this.state.getParent();
                if (this.state == null) {
                    if (this.flatten) {
                        this.state = stashedState;
                        this.flags.end(this);
                    }
                    this.state = null;
                    return;
                }
                this.flags.end(this);
                this.popPath();
            } else {
                this.pushPath();
                this.flags.begin(this);
                boolean hasTree = false;
                for (int i = 0; i < this.entries.size(); i++) {
                    if (this.getEntry(i).getState().isTree()) {
                        hasTree = true;
                        break;
                    }
                }
                // Leaves and rejected directories get begin and end back to back; only accepted
                // directories keep their segment on the path until their level is exhausted.
                if (!hasTree || !this.writer.matches(this)) {
                    this.flags.end(this);
                    this.popPath();
                } else {
                    this.state = this.state.duplicate();
                }
            }
        }
    }

    private void popPath() {
        --this.depth;
        this.path = PathUtils.parentPath(this.path);
    }

    private void pushPath() {
        for (int i = 0; i < this.entries.size(); i++) {
            // The name comes from the first entry whose isMissing() is false. If there is none,
            // depth still grows while the path stays unchanged, and the matching popPath trims one
            // segment anyway.
            if (!this.getEntry(i).isMissing()) {
                this.path = PathUtils.joinPath(this.path, this.getEntry(i).getUrl());
                break;
            }
        }
        ++this.depth;
    }

    private MultiNodeWalker seedStates(MultiNodeWalker saved) throws RepoException {
        for (int i = 0; i < this.entries.size(); i++) {
            EditContext cursor = (EditContext) this.entries.get(i);
            cursor.enterRoot();
            // Both walkers start on the same root entry for each cursor, marked finished and
            // needing advance, so getEntry returns the root rather than DEFAULT.
            this.state.current[i] = saved.current[i] = cursor.getEntry();
            boolean[] stateFinished = this.state.finished;
            saved.finished[i] = true;
            stateFinished[i] = true;
            boolean[] stateNeedsAdvance = this.state.needsAdvance;
            saved.needsAdvance[i] = true;
            stateNeedsAdvance[i] = true;
        }
        return saved;
    }

    public void reset() {
        this.entries.clear();
        this.comparator = TreeBuilder.ENTRY_ORDER;
        this.writer = MatchRule.ALWAYS;
        this.flags = WalkListener.NO_OP;
        this.state = null;
        this.depth = 0;
        this.path = "";
    }

    public SubmoduleRecord getEntry(int index) {
        // A cursor whose finished flag is false reads as DEFAULT, so listeners can index every
        // cursor at every step.
        return this.state.finished[index] ? this.state.current[index] : SubmoduleRecord.DEFAULT;
    }

    public InputStream openStream(int index) throws RepoException {
        return this.state.finished[index] ? this.state.nodes[index].openContents() : SVNFileUtil.DUMMY_IN;
    }

    public void addAll(List nodes) {
        this.entries.addAll(nodes);
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    protected EditContext getChildCursor(int i, boolean isScanning) throws RepoException {
        // While scanning, the shared empty cursor stands in, so no child level is opened.
        return isScanning ? EditContext.EMPTY : this.state.nodes[i].enterChild();
    }
}
