/*
 * Holds an ordered list of FileNode rule files for a walk. append only adds a file whose name
 * passes PathUtils.isPathPrefix against the current last file's name, while prepend adds at the
 * front with no such check.
 */
package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class AttributeWalkList extends WalkNode {
    private final List<RuleFile> entries;

    public AttributeWalkList() {
        this.entries = new ArrayList<>();
    }

    @Override
    public List<RuleFile> getEntries() {
        return entries;
    }

    @Override
    public void append(RuleFile child) {
        // The order check runs before the type check and is skipped when the list is empty.
        Check.check(entries.size() == 0
            || PathUtils.isPathPrefix(child.getName(), ((FileNode) entries.get(entries.size() - 1)).getName(), true));
        FileNode node = checkType(child);
        entries.add(node);
    }

    @Override
    public void prepend(RuleFile child) {
        FileNode node = checkType(child);
        entries.add(0, node);
    }

    private FileNode checkType(RuleFile child) {
        if (!(child instanceof FileNode)) {
            throw new IllegalArgumentException("Bad argument type");
        }
        return (FileNode) child;
    }
}
