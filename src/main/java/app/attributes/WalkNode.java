/*
 * Base for an ordered list of rule files that drives a RuleVisitor over them and their rules. walk
 * goes first to last for ordinary visitors and last to first for collectors, using the same
 * direction for the rules in each file. findEntry and removeIfLast look up or drop files by name
 * from the end of the list.
 */
package app.attributes;

import app.soldevel.PathUtils;
import app.errors.RepoException;

import java.util.List;

public abstract class WalkNode {

    public abstract List<RuleFile> getEntries();
    public abstract void append(RuleFile child);
    public abstract void prepend(RuleFile child);

    public void walk(RuleVisitor listener) throws RepoException {
        walkOrdered(listener, listener.isCollector());
    }

    public void walkOrdered(RuleVisitor listener, boolean withCollector) throws RepoException {
        listener.enterWalk(this);
        List<RuleFile> entries = this.getEntries();

        if (!withCollector) {
            for (RuleFile entry : entries) {
                // Files that the visitor calls irrelevant get no enterEntry or leaveEntry.
                if (!listener.isRelevant(entry)) {
                    continue;
                }
                boolean stop = walkEntry(listener, entry, false);
                if (stop) {
                    // A matchRule returning false ends the whole walk, not just this file;
                    // leaveWalk still runs after the break.
                    break;
                }
            }
        } else {
            for (int i = entries.size() - 1; i >= 0; i--) {
                RuleFile entry = entries.get(i);
                if (!listener.isRelevant(entry)) {
                    continue;
                }
                boolean stop = walkEntry(listener, entry, true);
                if (stop) {
                    break;
                }
            }
        }

        listener.leaveWalk(this);
    }

    public RuleFile findEntry(String path) {
        List<RuleFile> entries = this.getEntries();
        int size = entries.size();
        if (size == 0) {
            return null;
        }
        // Scanning from the end returns the last file whose name passes isPathPrefix against path;
        // an empty list or no match gives null.
        for (int i = size - 1; i >= 0; i--) {
            RuleFile entry = entries.get(i);
            boolean result = PathUtils.isPathPrefix(path, entry.getName(), false);
            if (result) {
                return entry;
            }
        }
        return null;
    }

    public void removeIfLast(String path) {
        List<RuleFile> entries = this.getEntries();
        int size = entries.size();
        if (size < 1) {
            return;
        }
        // Only the last file is considered, and only an exact name match removes it.
        if (entries.get(size - 1).getName().equals(path)) {
            entries.remove(size - 1);
        }
    }

    private boolean walkEntry(RuleVisitor listener, RuleFile entry,
            boolean reverse)
        throws RepoException {

        boolean stop = false;
        listener.enterEntry(entry);
        List<IgnoreRuleBase> children = entry.getEntries();

        if (!reverse) {
            for (IgnoreRuleBase child : children) {
                boolean result = listener.matchRule(entry, child);
                if (!result) {
                    stop = true;
                    break;
                }
            }
        } else {
            for (int i = children.size() - 1; i >= 0; i--) {
                IgnoreRuleBase child = children.get(i);
                boolean result = listener.matchRule(entry, child);
                if (!result) {
                    stop = true;
                    break;
                }
            }
        }

        // leaveEntry runs even when a rule stopped the loop, so visitors such as PatternFilter can
        // finish their per-file work.
        listener.leaveEntry(entry);
        return stop;
    }

}
