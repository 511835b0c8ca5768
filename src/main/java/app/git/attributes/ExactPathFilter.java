/*
 * Matches a name only when it equals the stored path exactly, with case taken into account.
 */
package app.git.attributes;

class ExactPathFilter implements PropertyMatcher {

    final String path;
    final AttributeMapper owner;

    ExactPathFilter(AttributeMapper owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public boolean matches(String name) {
        return path.equals(name);
    }
}
