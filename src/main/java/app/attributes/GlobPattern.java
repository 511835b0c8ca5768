/*
 * Matches a single name against a glob pattern using JGit's FileNameMatcher, which is built on
 * first use and cached. A pattern that JGit rejects marks the filter invalid, after which it never
 * matches anything.
 */
package app.attributes;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.eclipse.jgit.fnmatch.FileNameMatcher;

class GlobPattern extends PathFilter {
    private final String pattern;
    private FileNameMatcher matcher;
    /**
     * Set once building the matcher fails, after which no further attempt is made.
     */
    private boolean invalid;

    public GlobPattern(String pattern) {
        this.pattern = pattern;
        this.matcher = null;
        this.invalid = false;
    }

    @Override
    public boolean matches(String name) {
        if (invalid) {
            return false;
        }
        FileNameMatcher nm = createNoMatch();
        return isMatching(nm, name);
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    private FileNameMatcher createNoMatch() {
        if (matcher == null) {
            matcher = isStarOnly(pattern);
        }
        return matcher;
    }

    private boolean isMatching(FileNameMatcher matcher, String name) {
        if (matcher == null) {
            return false;
        }
        // The cached matcher is reset before each name so that input from a previous call does not
        // carry over.
        matcher.reset();
        matcher.append(name);
        return matcher.isMatch();
    }

    private FileNameMatcher isStarOnly(String pattern) {
        if (invalid) {
            return null;
        }
        try {
            // '/' is passed as the character that wildcards may not match, so a star does not
            // cross directory levels.
            return new FileNameMatcher(pattern, Character.valueOf('/'));
        } catch (InvalidPatternException e) {
            invalid = true;
        }
        return null;
    }
}
