/*
 * Path predicate that accepts a key only when it equals the stored path spec exactly.
 */
package app.git.attributes;

class ExactPathPredicate implements PathPredicate {

    final String path;
    final AttributeMapper owner;

    ExactPathPredicate(AttributeMapper owner, String pathSpec) {
        this.owner = owner;
        this.path = pathSpec;
    }

    public boolean matches(String name) {
        return path.equals(name);
    }
}
