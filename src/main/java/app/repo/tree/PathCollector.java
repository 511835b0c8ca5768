/*
 * Walk listener that, on entering an entry, appends its name to the shared list when the first
 * side of the pair is a file or symlink and the editor's traversal filter does not accept it;
 * leaving an entry does nothing.
 */
package app.repo.tree;

import app.repo.ops.CommitPair;
import app.repo.ops.NodeKind;
import app.repo.ops.SubmoduleRecord;
import app.repo.ops.WalkListener;

import java.util.List;

/**
* Collects paths of file and symlink entries
*/
class PathCollector implements WalkListener {
    final List list;
    final ReplayEditor manager;

    PathCollector(ReplayEditor manager, List list) {
        this.manager = manager;
        this.list = list;
    }

    public void begin(CommitPair entries) {
        SubmoduleRecord entry = entries.getEntry(0);
        // Only the first entry of the pair is examined.
        if (entry.getState() != NodeKind.FILE && 
            entry.getState() != NodeKind.SYMLINK) {
            return;
        }

        // skip entries matched by the filter
        if (this.manager.fileFilter.accepts(this.manager.baseLocation, entries.getName(), true)) {
            return;
        }

        this.list.add(entries.getName());
    }

    public void end(CommitPair entries) {
    }
}
