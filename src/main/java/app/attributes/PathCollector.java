/*
 * Walks rule files under a base path in file order and collects sub-paths named by anchored,
 * non-negated rules that are not name-only. enterEntry sets currentPath to the file's path
 * relative to the base. matchRule keeps a rule only when its unescaped parent part is a path
 * prefix of currentPath, then adds the segment that PathUtils.segmentAfter returns for the full
 * pattern. With fromRoot the full pattern is the parent part alone; otherwise the rule's name is
 * appended.
 */
package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.errors.ConfigException;

import java.util.HashSet;
import java.util.Set;

public class PathCollector extends RuleVisitor {

    private final Set<String> matched;
    private final boolean fromRoot;
    private String currentPath;

    public PathCollector(String basePath, boolean fromRoot) {
        super(basePath);
        this.fromRoot = fromRoot;
        this.matched = new HashSet<>();
        this.currentPath = basePath;
    }

    @Override
    public boolean isRelevant(RuleFile node) {
        // Only rule files whose name begins with the base path are visited.
        return PathUtils.isPathPrefix(basePath, node.getName(), false);
    }

    @Override
    public boolean matchRule(RuleFile node, IgnoreRuleBase entry) {

        final IgnorePattern d = entry.getPattern();
        if (d == null) {
            return true;
        }
        if (d.isNameOnly()) {
            return true;
        }
        if (!d.isParentAnchored()) {
            return true;
        }
        if (d.isNegated()) {
            return true;
        }

        final String parentPattern;
        try {
            parentPattern = normalizeSubpath(d.getParentPath());
        } catch (ConfigException e) {
            // A parent part that cannot be unescaped is skipped rather than failing the walk.
            return true;
        }

        if (!PathUtils.isPathPrefix(parentPattern, currentPath, false)) {
            // Pattern inapplicable for current path.
            return true;
        }

        // Example: parentPath "build" with name "out" gives "build/out" when fromRoot is false and
        // "build" when it is true.
        final String fullPathPattern = fromRoot
            ? parentPattern
            : parentPattern + "/" + d.getName();

        if (!PathUtils.isPathPrefix(fullPathPattern, currentPath, true)) {
            return true;
        }
        final String subPath = PathUtils.segmentAfter(fullPathPattern, currentPath);
        // Empty sub-paths are dropped and the set removes duplicates. Every branch returns true,
        // so the walk is never cut short.
        if (subPath.length() > 0) {
            matched.add(subPath);
        }
        return true;
    }

    @Override
    public void enterEntry(RuleFile node) {
        currentPath = PathUtils.relativize(node.getName(), basePath);
        if (currentPath == null && basePath.equals(node.getName())) {
            currentPath = "";
        }
        Check.requireNonNull(currentPath);
    }

    @Override
    public void leaveEntry(RuleFile node) {
    }

    @Override
    public void enterWalk(WalkNode list) {
    }

    @Override
    public void leaveWalk(WalkNode list) {
    }

    public Set<String> getMatched() {
        return matched;
    }
}
