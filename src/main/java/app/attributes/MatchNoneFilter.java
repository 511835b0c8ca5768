package app.attributes;

/** Special pattern to match nothing. */
class MatchNoneFilter extends PathFilter {
  /**
   * @return true
   */
  @Override
  public boolean isRecursive() {
    // Recursive so the rule index files it under its key instead of returning it for every path.
    return true;
  }

  /**
   * @param path   path to check
   * @return       false
   */
  @Override
  public boolean matches(String path) {
    // Never matches, so a rule holding an invalid escaped path has no effect.
    return false;
  }
}
