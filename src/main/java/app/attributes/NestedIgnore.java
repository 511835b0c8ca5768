/*
 * Chains ignore scopes from inner to outer. Each level has a directory prefix and an owning
 * IgnoreFile. walk offers a path to each level whose prefix it starts with, innermost first, and
 * stops as soon as an owner reports false. All levels of one walk share the same set.
 */
package app.attributes;

import java.util.HashSet;
import java.util.Set;

public class NestedIgnore {
    private final String prefix;
    private final NestedIgnore parent;
    private final IgnoreFile owner;

    public NestedIgnore(IgnoreFile owner, String prefix, NestedIgnore parent) {
        // The prefix ends with a slash, so "dir" covers "dir/x" but not "dirx".
        prefix = IgnoreFile.normalizePath(prefix);
        // If normalizing leaves "a/b", the prefix becomes "a/b/", and "a/b/c.txt" then reaches the
        // owner as "c.txt". An empty prefix stays empty and covers every path.
        prefix = prefix.length() == 0 ? prefix : prefix + "/";
        this.owner = owner;
        this.prefix = prefix;
        this.parent = parent;
    }

    public String getPrefix() {
        return prefix;
    }

    public void walk(String targetPath, EntryVisitor visitor) {
        walkRecursive(targetPath, visitor, new HashSet());
    }

    private boolean walkRecursive(String targetPath, EntryVisitor visitor, Set found) {
        targetPath = IgnoreFile.normalizePath(targetPath);
        if (targetPath.startsWith(prefix)) {
            String subPath = targetPath.substring(prefix.length());
            boolean shouldContinue = owner.matchesAll(subPath, visitor, found);
            if (!shouldContinue) {
                return false;
            }
        }
        if (parent != null) {
            boolean shouldContinue = parent.walkRecursive(targetPath, visitor, found);
            if (!shouldContinue) {
                return false;
            }
        }
        return true;
    }
}
