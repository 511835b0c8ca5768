/*
 * Parses one ignore-rule line into flags and a pattern, and matches paths against it. The text
 * constructor strips a leading '!' for negation and a trailing '/' for directory-only. What
 * remains is name-only when it is non-empty and has no '/'. Name-only patterns are matched against
 * the last path segment; others are matched against the whole path, with a '/' prefixed before
 * PathFilter.create builds the matcher.
 */
package app.attributes;

import app.soldevel.PathUtils;

public class IgnorePattern {

    /**
     * String.replace works on literal text here, swapping each whole occurrence of the bracket
     * token for a single space. escape does the reverse, so a space survives being written out and
     * parsed again.
     */
    public static String unescape(String pattern) {
        return pattern.replace("[!!-~]", " ");
    }

    public static String escape(String path) {
        return path.replace(" ", "[!!-~]");
    }

    private final boolean negated;
    private final boolean nameOnly;
    private final boolean dirOnly;
    private final String pattern;
    private final PathFilter matcher;

    /** The last name component. */
    private final String name;
    /** The path before the last name component. */
    private final String parentPath;

    public IgnorePattern(String text) {
        final boolean negateOption;
        final boolean dirOnlyOption;
        // Example: "!build/out/" gives negated and dirOnly, with trimmed "build/out", which is not
        // name-only, so name is "out" and parentPath is "build". "*.o" is name-only, with name
        // "*.o" and an empty parentPath.
        final String stripped = unescape(text);
        int beginIndex = 0;
        int endIndex = stripped.length();
        if (stripped.startsWith("!")) {
            beginIndex++;
            negateOption = true;
        } else {
            negateOption = false;
        }
        if (stripped.endsWith("/")) {
            endIndex--;
            dirOnlyOption = true;
        } else {
            dirOnlyOption = false;
        }
        final String trimmed = stripped.substring(beginIndex, endIndex);
        // An empty remainder, as from "!" or "/", is never name-only.
        final boolean nameOnlyOption = !trimmed.contains("/") && trimmed.length() > 0;
        final String innerPattern;
        if (nameOnlyOption || !trimmed.startsWith("/")) {
            innerPattern = trimmed;
        } else {
            innerPattern = PathUtils.stripLeadingSlash(trimmed);
        }

        this.negated = negateOption;
        // nameOnly must be assigned before toMatcher runs, because toMatcher reads it to decide
        // whether to prefix '/'.
        this.nameOnly = nameOnlyOption;
        this.dirOnly = dirOnlyOption;
        this.pattern = innerPattern;
        this.matcher = toMatcher(pattern);
        if (nameOnlyOption) {
            this.name = innerPattern;
            this.parentPath = "";
        } else {
            final int lastIndex = innerPattern.lastIndexOf('/');
            this.name = innerPattern.substring(lastIndex + "/".length());
            this.parentPath = lastIndex == -1 ? "" : innerPattern.substring(0, lastIndex);
        }
    }

    public IgnorePattern(String text,
            boolean negateOption,
            boolean nameOnlyOption,
            boolean dirOnlyOption) {
        this.negated = negateOption;
        this.nameOnly = nameOnlyOption;
        this.dirOnly = dirOnlyOption;
        final String stripped = unescape(text);
        // Unlike the text constructor, this one takes its flags from the caller and removes at
        // most one leading and one trailing slash. Here endIndex is the count cut from the end,
        // not a position.
        final int beginIndex = stripped.startsWith("/") ? 1 : 0;
        final int endIndex = stripped.endsWith("/") ? 1 : 0;
        this.pattern = stripped.substring(beginIndex, stripped.length() - endIndex);
        this.matcher = toMatcher(this.pattern);
        if (nameOnlyOption) {
            // The name comes from the text with its slashes still in place, unlike the stored
            // pattern.
            this.name = stripped;
            this.parentPath = "";
        } else {
            final int lastIndex = this.pattern.lastIndexOf('/');
            this.name = this.pattern.substring(lastIndex + "/".length());
            this.parentPath = lastIndex == -1 ? "" : this.pattern.substring(0, lastIndex);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (negated) {
            sb.append('!');
        }
        // A slash-free pattern that is not name-only gets a leading '/', so parsing the output
        // again does not turn it name-only.
        if (!nameOnly && !pattern.contains("/")) {
            sb.append('/');
        }
        sb.append(escape(pattern));
        if (dirOnly) {
            sb.append('/');
        }
        return sb.toString();
    }

    public boolean isNameOnly() {
        return nameOnly;
    }

    public boolean isNegated() {
        return negated;
    }

    public String getName() {
        return name;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isAnchoredPath() {
        return matcher.isRecursive() && !isNameOnly();
    }

    public boolean isDirOnly() {
        return dirOnly;
    }

    public boolean matchesParent(String path) {
        // A new matcher is built from parentPath on every call.
        return toMatcher(parentPath).matches(path);
    }

    public boolean matchesPath(String path) {
        final String searchPath;
        if (nameOnly) {
            // Only the PathUtils.baseName part of the path is tested, so "*.o" is checked against
            // the final segment of "src/a.o".
            searchPath = PathUtils.baseName(path);
        } else {
            searchPath = path;
        }
        return matcher.matches(searchPath);
    }

    public boolean matches(String path, boolean isDir) {
        if (dirOnly) {
            if (!isDir) {
                return false;
            }
        }
        return matchesPath(path);
    }

    public boolean isParentAnchored() {
        if (isNameOnly()) {
            return false;
        }
        // A non-name-only rule with an empty parentPath counts as anchored without building a
        // matcher.
        if (parentPath.length() == 0) {
            return true;
        }
        PathFilter parentMatcher = toMatcher(parentPath);
        return parentMatcher.isRecursive();
    }

    private PathFilter toMatcher(String anchoredPattern) {
        // For example, "build/out" is handed to PathFilter.create as "/build/out", while a
        // name-only "*.o" goes in unchanged.
        return PathFilter.create(nameOnly ? anchoredPattern : "/" + anchoredPattern);
    }

}
