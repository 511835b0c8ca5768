package app.attributes;

import app.errors.ConfigException;

/** A filter for the path elements. */
public abstract class PathFilter {
  public abstract boolean isRecursive();
  public abstract boolean matches(String path);

  /**
   * Picks the cheapest filter for a pattern: exact path, any name, or glob.
   */
  public static PathFilter create(String expr) {
    // extract components of the path
    String dirOnly = expr;
    if (dirOnly.endsWith("/"))
      dirOnly = dirOnly.substring(0, dirOnly.length() - 1);
    // A pattern is deep if it holds a slash other than a single trailing one, e.g. "a/b" or
    // "a/b/", but not "a/".
    boolean deep = expr.equals("/") || dirOnly.contains("/");
    // ignore anchors for the path component
    String filterPath = expr.startsWith("/") ? expr.substring(1) : expr;
    if (deep && hasNoWildcards(filterPath)) {
      // Return pattern that just matches the single path.
      // Treat invalid escaped entries as never matching.
      try {
        // Only deep patterns without wildcards become exact matches; a bare name must still match
        // in any directory.
        return new ExactPathFilter(PathFilter.unescape(filterPath));
      } catch (ConfigException ce) {
        // A trailing backslash makes the pattern unusable, so it matches nothing rather than
        // failing.
        return createNoMatch();
      }
    }
    else if (isStarOnly(filterPath)) {
      // Single star pattern.
      return new NameOnlyMatcher();
    }
    else {
      // Create a generic glob match for more complex cases.
      return new GlobPattern(filterPath);
    }
  }

  /**
   * Drops each unescaped backslash and keeps the next character literally, e.g. "a\\*b" becomes
   * "a*b".
   */
  public static String unescape(String path) throws ConfigException {
    StringBuilder expr = new StringBuilder();
    boolean escaped = false;
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c != '\\' || escaped) {
        expr.append(c);
        escaped = false;
      }
      else {
        escaped = true;
      }
    }
    if (escaped) {
      throw new ConfigException(
          "Path \"" + path + "\" ends with '\\'");
    }
    return expr.toString();
  }

  /**
   * Check if a pattern match is trivial.
   * @param path   path to check
   * @return true if the path has no unescaped wildcards
   */
  public static boolean hasNoWildcards(String path) {
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      boolean nontrivial = (c == '*' || c == '?'
          || c == '[' || c == ']');
      // Only the preceding character is checked, so in "\\\\*" the star is counted as escaped.
      boolean unescaped = (i == 0 || path.charAt(i - 1) != '\\');
      if (nontrivial && unescaped) {
        return false;
      }
    }
    return true;
  }

  private static PathFilter createNoMatch() {
    return new MatchNoneFilter();
  }

  private static boolean isStarOnly(String path) {
    return "*".equals(path);
  }

  private static boolean isStarPrefix(String path) {
    // A leading star and no slashes.
    return path.length() > 0 &&
        path.charAt(0) == '*' &&
        !path.contains("/");
  }

}
