/*
 * Callback base for WalkNode walks. The call order is enterWalk, then for each relevant rule file
 * enterEntry, matchRule for its rules until one returns false, and leaveEntry, then finally
 * leaveWalk. isCollector makes the walk run backwards over files and rules. Static helpers give an
 * ordered insert position for rules, escape glob characters and unescape a path pattern.
 */
package app.attributes;

import app.soldevel.Check;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.util.List;

public abstract class RuleVisitor {
    protected final String basePath;

    public abstract boolean isRelevant(RuleFile node);
    public abstract boolean matchRule(RuleFile node, IgnoreRuleBase entry) throws RepoException;
    public abstract void enterEntry(RuleFile node);
    public abstract void leaveEntry(RuleFile node);
    public abstract void enterWalk(WalkNode list);
    public abstract void leaveWalk(WalkNode list);

    public RuleVisitor(String basePath) {
        this.basePath = basePath;
    }

    public boolean isCollector() {
        return false;
    }

    /**
     * Returns where entry belongs in matchEntries: 0 for an empty list, the end if entry's own
     * pattern is not effective, and otherwise one past the last rule that is ineffective or sorts
     * before it. The scan runs from the end and skips rules without a pattern. Example with
     * listenToSubdirs false: for patterns "x/a" and "x/c" and an entry "x/b", "x/c" is effective
     * and sorts after, while "x/a" sorts before, so the result is 1.
     */
    protected static int findMatchIndex(List<IgnoreRuleBase> matchEntries, IgnoreRuleBase entry, boolean listenToSubdirs) {
        if (matchEntries.size() == 0) {
            return 0;
        }
        final IgnorePattern d = Check.requireNonNull(entry.getPattern());
        if (!isEffective(d, listenToSubdirs)) {
            return matchEntries.size();
        }
        for (int i = matchEntries.size(); i > 0; i--) {
            IgnorePattern other = matchEntries.get(i - 1).getPattern();
            if (other == null) {
                continue;
            }
            if (precedes(other, d, listenToSubdirs)) {
                return i;
            }
        }
        return 0;
    }

    private static boolean precedes(IgnorePattern d1, IgnorePattern d2,
            boolean listenToSubdirs) {
        return !isEffectiveFor(d1, d2, listenToSubdirs) || isSortedBefore(d1, d2);
    }

    private static boolean isEffectiveFor(IgnorePattern d1, IgnorePattern d2,
            boolean listenToSubdirs) {
        if (isEffective(d1, listenToSubdirs)) {
            return true;
        }
        return false;
    }

    /**
     * Name-only and negated rules are never effective; with listenToSubdirs a rule must also be an
     * anchored path.
     */
    private static boolean isEffective(IgnorePattern d1, boolean listenToSubdirs) {
        if (listenToSubdirs) {
            if (!d1.isAnchoredPath()) {
                return false;
            }
        }
        if (d1.isNameOnly()) {
            return false;
        }
        if (d1.isNegated()) {
            return false;
        }
        return true;
    }

    private static boolean isSortedBefore(IgnorePattern d1, IgnorePattern d2) {
        // This is plain String.compareTo, so the order is by UTF-16 code units and is
        // case-sensitive.
        return d1.getPattern().compareTo(d2.getPattern()) < 0;
    }

    /**
     * Escapes glob special characters so the segment matches literally.
     */
    static String escapeGlob(String segment) {
        StringBuilder sb = new StringBuilder(segment.length());
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            switch (c) {
            case '!':
                // A '!' is escaped only as the first character, where IgnorePattern would read it
                // as negation. Example: "!a*[b]" becomes "\!a\*\[b\]".
                if (i == 0) {
                    sb.append("\\!");
                } else {
                    sb.append(c);
                }
                break;
            case '[':
            case ']':
                sb.append("\\");
                sb.append(c);
                break;
            case '*':
            case '?':
            case '\\':
                sb.append("\\");
                sb.append(c);
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the path pattern without escapes.
     */
    static String normalizeSubpath(String path) throws ConfigException {
        return PathFilter.unescape(path);
    }

}
