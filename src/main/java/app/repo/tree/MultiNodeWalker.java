package app.repo.tree;

import app.soldevel.Check;
import app.repo.ops.SubmoduleRecord;
import app.errors.RepoException;

import java.util.List;

/**
 * Multi-walker cursor for TreeBuilder.
 * Object of this class is used to walk over child entries enumerated in repositories.
 */
class MultiNodeWalker {
    /**
     * Walks several cursors in step. Each round, the slots holding the smallest entry (per
     * owner.comparator) are marked finished.
     */
    EditContext[] nodes;

    final boolean[] finished;

    final boolean[] needsAdvance;

    final SubmoduleRecord[] current;

    private MultiNodeWalker parent;

    private final int size;

    final TreeBuilder owner;

    /**
     * Creates instance of multi-cursor with a parent.
     */
    MultiNodeWalker(TreeBuilder walker, int size, MultiNodeWalker parent) {
        this(walker, size);

        this.parent = parent;
    }

    /**
     * Creates instance of multi-cursor.
     */
    MultiNodeWalker(TreeBuilder walker, EditContext[] nodes) {
        this(walker, nodes.length);
        this.nodes = nodes;
    }

    /**
     * Creates instance of multi-cursor with adding cursors.
     */
    MultiNodeWalker(TreeBuilder walker, List nodes) {
        this(walker, nodes.size());

        for (int i = 0; i < this.size; i++) {
            this.nodes[i] = (EditContext) nodes.get(i);
        }
    }

    /**
     * Creates empty instance of multi-cursor.
     */
    MultiNodeWalker(TreeBuilder walker, int size) {
        // Every slot starts needing an advance and not finished. Only the array and list
        // constructors fill nodes; the size-only ones leave the slots null.
        this.owner = walker;
        this.size = size;
        this.current = new SubmoduleRecord[size];
        this.needsAdvance = new boolean[size];
        this.nodes = new EditContext[size];
        this.finished = new boolean[size];

        for (int i = 0; i < size; i++) {
            this.needsAdvance[i] = true;
            this.finished[i] = false;
        }
    }

    public MultiNodeWalker duplicate() throws RepoException {
        //
        // create copy of all nodes and return it, with leaving
        // this directory at same state
        //
        EditContext[] newNodes = new EditContext[this.size];

        // duplicate all nodes
        for (int i = 0; i < this.size; i++) {
            // Each slot gets its child cursor from the owner, and the new walker keeps this walker
            // as its parent for returning.
            newNodes[i] = this.owner.getChildCursor(i, this.owner.getEntry(i).isMissing());
        }

        // create copy of self
        MultiNodeWalker cursor = new MultiNodeWalker(this.owner, newNodes);

        // store outer directory
        cursor.setParent(this);

        // return created directory
        return cursor;
    }

    /**
     * Advance iterator over all available elements
     */
    public boolean advanceAll() throws RepoException {
        // Only slots consumed in the previous round are advanced, so slots that were not the
        // minimum keep their entry for the next comparison.
        do {
            // Advance all iterators which requires advancing
            for (int i = 0; i < this.size; i++) {
                // if advancing required
                if (this.needsAdvance[i]) {
                    this.nodes[i].advance();
                    SubmoduleRecord entry = this.nodes[i].getEntry();
                    if (entry != SubmoduleRecord.DEFAULT) {
                        this.current[i] = entry;
                    } else {
                        this.current[i] = SubmoduleRecord.DEFAULT;
                    }

                    // we fully advanced current element
                    this.needsAdvance[i] = false;
                }
            }

            // Find minimal element
            SubmoduleRecord minimum = this.findMinimum(this.size);
            // No non-available entry remains in any slot, so the walk is over.
            if (minimum == null) {
                return false;
            }

            // Mark all entries equal to the minimum as finished.
            for (int i = 0, size = this.current.length; i < size; i++) {
                // Every slot equal to the minimum is finished together and scheduled to advance
                // next round. The others keep their entry and are marked not finished.
                if (this.compareInfo(minimum, this.current[i]) == 0) {
                    this.finished[i] = true;
                    this.needsAdvance[i] = true;
                } else {
                    this.finished[i] = false;
                }
            }

            // Repeat until the writer accepts the step.
        } while (!this.owner.writer.matchesReversed(this.owner));

        return true;
    }

    /**
     * Returns parent walker to allow to return state at previous step
     */
    public MultiNodeWalker getParent() {
        return this.parent;
    }

    /**
     * Find minimum entry directory info.
     */
    private SubmoduleRecord findMinimum(int len) {
        // At least one slot is required. Available entries are skipped, and on ties the lowest
        // slot index wins.
        Check.check(len > 0);
        SubmoduleRecord min = null;

        for (int i = 0; i < len; i++) {
            SubmoduleRecord info = this.current[i];
            if (!info.isMissing()) {
                if (min == null) {
                    min = this.current[i];
                } else if (this.compareInfo(info, min) < 0) {
                    min = info;
                }
            }
        }
        return min;
    }

    /**
     * Compares two infos with the owner's comparator
     */
    private int compareInfo(SubmoduleRecord va, SubmoduleRecord vb) {
        // compare nodes
        return this.owner.comparator.compare(va, vb);
    }

    /**
     * Set parent entry
     */
    public void setParent(MultiNodeWalker parent) {
        this.parent = parent;
    }
}
