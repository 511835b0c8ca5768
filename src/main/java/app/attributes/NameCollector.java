/*
 * Walks rule files under a base path and collects the distinct last-name components of their
 * rules. As a collector it is walked last file first and last rule first, so for each name the
 * first rule met is the one defined latest, and a negated rule met first keeps that name out.
 * enterEntry sets the current file's path relative to the base path. matchRule uses that path to
 * drop non-name-only rules whose parent part does not match it.
 */
package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NameCollector extends RuleVisitor {

    public static NameCollector of(String basePath) {
        return new NameCollector(basePath);
    }

    private final List<String> names;
    private final Set<String> seenNames;

    private String lastPath;

    private NameCollector(String basePath) {
        super(basePath);
        this.names = new ArrayList<>();
        this.seenNames = new HashSet<>();
        this.lastPath = basePath;
    }

    @Override
    public boolean isRelevant(RuleFile node) {
        return PathUtils.isPathPrefix(basePath, node.getName(), false);
    }

    @Override
    public boolean matchRule(RuleFile node, IgnoreRuleBase entry) {
        IgnorePattern d = entry.getPattern();
        if (d == null) {
            return true;
        }
        if (!d.isNameOnly()) {
            if (!d.matchesParent(lastPath)) {
                return true;
            }
        }
        String name = d.getName();
        // Rules naming .gitignore itself are never collected.
        if (name.equals(".gitignore")) {
            return true;
        }
        if (seenNames.contains(name)) {
            return true;
        }
        // Marking the name as seen before the negation check lets a later-defined negation hide
        // earlier rules for that name.
        seenNames.add(name);

        if (d.isNegated()) {
            return true;
        }
        if (names.contains(name)) {
            return true;
        }
        names.add(name);
        return true;
    }

    @Override
    public void enterEntry(RuleFile node) {
        lastPath = PathUtils.relativize(node.getName(), this.basePath);
        if (lastPath == null && basePath.equals(node.getName())) {
            lastPath = "";
        }
        Check.requireNonNull(lastPath);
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

    @Override
    public String toString() {
        return joinNames();
    }

    @Override
    public boolean isCollector() {
        return true;
    }

    public String joinNames() {
        StringBuilder sb = new StringBuilder();
        // Names are read back in reverse, undoing the reverse walk, and each is followed by a
        // newline; with no names the result is an empty string.
        for (int i = names.size() - 1; i >= 0; i--) {
            String name = names.get(i);
            sb.append(name).append('\n');
        }
        return sb.toString();
    }

}
