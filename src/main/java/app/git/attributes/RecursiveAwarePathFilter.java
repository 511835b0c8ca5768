/*
 * Pattern filter whose match is decided by a path predicate instead of by the pattern. When a
 * match is for a URL and the owner is not recursive, it is refused before the predicate is
 * consulted.
 */
package app.git.attributes;

import app.attributes.PatternFilter;

class RecursiveAwarePathFilter extends PatternFilter {
    final PathPredicate predicate;
    final AttributeMapper owner;

    RecursiveAwarePathFilter(AttributeMapper owner, String pattern, boolean isRegexp, PathPredicate predicate) {
        super(pattern, isRegexp);
        this.owner = owner;
        this.predicate = predicate;
    }

    @Override
    public boolean matches(String pattern, boolean pathIsUrl) {
        if (pathIsUrl && !owner.isRecursive()) {
            return false;
        }
        return predicate.matches(pattern);
    }
}
