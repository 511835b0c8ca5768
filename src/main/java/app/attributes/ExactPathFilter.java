package app.attributes;

/** Exactly matches a set path. */
class ExactPathFilter extends PathFilter {
  final String path;

  /**
   * The path is expected already unescaped; it is compared literally.
   */
  ExactPathFilter(String path) {
    this.path = path;
  }

  /**
   * @param path   path to check
   * @return       true if path matches
   */
  @Override
  public boolean matches(String path) {
    // Plain string equality: no wildcards, and a trailing slash or leading anchor must already be
    // stripped.
    return this.path.equals(path);
  }

  /**
   * @return true
   */
  @Override
  public boolean isRecursive() {
    return true;
  }
}
