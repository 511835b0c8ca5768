/*
 * Tests a single key, such as a path or name, for a match.
 */
package app.git.attributes;

public interface PathPredicate {
    boolean matches(String key);
}
