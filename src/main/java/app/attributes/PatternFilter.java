/*
 * Walks rule files under the PathUtils.parentPath of a base path, takes out of matching attribute
 * rules the attribute names that a subclass accepts, and records them per pattern. For each file,
 * enterEntry joins the file's relative path with the base path's last segment into
 * compiledPattern. matchRule tests anchored, non-negated rules against that path and removes
 * accepted names from the rule. Rules left empty are held until leaveEntry drops them from the
 * file, so the walk edits the rule files it visits.
 */
package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.errors.ConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PatternFilter extends RuleVisitor {

    public static PatternFilter create(String basePath, Collection<String> paths,
            boolean listenToSubdirs) {
        return new SetFilter(basePath, listenToSubdirs, paths);
    }

    public abstract boolean matches(String attributeName, boolean isDir);

    private final boolean matchWholePath;
    private final String parentPath;
    private final List<IgnoreRuleBase> deferred;
    private final Map<String, List<String>> matchesByPath;

    private String currentPath;
    private String compiledPattern;

    public PatternFilter(String basePath, boolean listenToSubdirs) {
        // The visitor's basePath is the PathUtils.parentPath of the given path, while the field
        // parentPath holds its PathUtils.baseName, which is joined onto each file's relative path.
        super(PathUtils.parentPath(basePath));
        this.matchWholePath = listenToSubdirs;
        this.parentPath = PathUtils.baseName(basePath);
        this.currentPath = basePath;

        this.currentPath = this.basePath;
        this.deferred = new ArrayList<>();
        this.matchesByPath = new HashMap<>();
    }

    @Override
    public final boolean isRelevant(RuleFile node) {
        return PathUtils.isPathPrefix(basePath, node.getName(), false);
    }

    @Override
    public final boolean matchRule(RuleFile node, IgnoreRuleBase entry) {
        IgnorePattern d = entry.getPattern();
        if (d == null) {
            return true;
        }
        if (d.isNegated()) {
            return true;
        }

        final String subPattern = d.getPattern();
        final boolean matched;
        try {
            // Without listenToSubdirs the rule must match the compiled path itself; with it, the
            // rule's unescaped pattern need only be a path prefix of that path.
            if (!matchWholePath) {
                matched = d.isAnchoredPath() && d.matchesPath(compiledPattern);
            } else {
                matched = d.isAnchoredPath()
                    && PathUtils.isPathPrefix(normalizeSubpath(subPattern), compiledPattern, false);
            }
        } catch (ConfigException e) {
            // A pattern that cannot be unescaped leaves the rule untouched.
            return true;
        }
        if (!matched) {
            return true;
        }

        // Only AttributeFile rules are expected here; the cast fails for any other rule type.
        final AttributeFile attrNode = (AttributeFile) entry;
        final List<Attribute> entries = attrNode.getAttributes();

        List<String> matchedEntries = matchesByPath.get(subPattern);
        // The list for a pattern is created before any name is known to match, so a pattern can
        // map to an empty list.
        if (matchedEntries == null) {
            matchedEntries = new ArrayList<>();
            matchesByPath.put(subPattern, matchedEntries);
        }

        boolean globMatched = false;
        for (Iterator<Attribute> iter = entries.iterator(); iter.hasNext();) {
            Attribute e = iter.next();
            String name = e.getKey();
            if (matches(name, d.isDirOnly())) {
                globMatched = true;
                // Removing through the iterator edits the rule's attribute list in place without
                // breaking the loop.
                iter.remove();
                matchedEntries.add(name);
            }
        }
        if (!globMatched) {
            return true;
        }
        // A rule that still has attributes is reset. One left with none is only queued, because
        // removing it from the file now would disturb the loop in WalkNode.walkEntry over that
        // same list.
        if (entries.size() > 0) {
            entry.reset();
        } else {
            deferred.add(entry);
        }
        return true;
    }

    @Override
    public final void enterEntry(RuleFile node) {
        // The queue holds rules of one file only, so it is emptied before each file.
        deferred.clear();
        reload(node);
    }

    @Override
    public final void leaveEntry(RuleFile node) {
        node.getEntries().removeAll(deferred);
    }

    @Override
    public final void enterWalk(WalkNode list) {
    }

    @Override
    public final void leaveWalk(WalkNode list) {
    }

    public Map<String, List<String>> getMatches() {
        return matchesByPath;
    }

    private void reload(RuleFile child) {
        currentPath = PathUtils.relativize(child.getName(), basePath);
        if (currentPath == null && basePath.equals(child.getName())) {
            currentPath = "";
        }
        Check.requireNonNull(currentPath);
        compiledPattern = PathUtils.joinPath(currentPath, parentPath);
    }

}
