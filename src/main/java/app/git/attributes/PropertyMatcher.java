package app.git.attributes;

/**
 * Property name matcher assists handlers in matching
 * property names they can handle.
 */
public interface PropertyMatcher {

  /**
   * Returns true when the handler takes the given property name.
   */
  boolean matches(String prop);

}
