/*
 * Matches slash-free names ending with the text after a leading '*'. For "*.txt" the suffix is
 * ".txt", so "a.txt" matches and "d/a.txt" does not. The constructor rejects patterns that lack
 * the leading '*' or contain '/', checking the star first.
 */
package app.attributes;

class SuffixPattern extends PathFilter {
    private final String suffix;

    public SuffixPattern(String pattern) {
        isStarPrefix(pattern);
        isStarOnly(pattern);
        suffix = pattern.substring("*".length());
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean matches(String name) {
        return name.endsWith(suffix) && !name.contains("/");
    }

    private void isStarOnly(String pattern) {
        if (pattern.contains("/")) {
            throw new IllegalArgumentException("Pattern " + pattern + " contains '/'");
        }
    }

    private void isStarPrefix(String pattern) {
        if (!pattern.startsWith("*")) {
            throw new IllegalArgumentException("Pattern " + pattern
                + " doesn't start with '*'");
        }
    }

}
