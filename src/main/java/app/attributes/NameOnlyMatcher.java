/*
 * Accepts any name without a '/', whatever its content, and reports itself as not recursive.
 */
package app.attributes;

class NameOnlyMatcher extends PathFilter {

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean matches(String name) {
        return !name.contains("/");
    }

}
