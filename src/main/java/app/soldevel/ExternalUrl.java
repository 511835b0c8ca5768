package app.soldevel;

/**
 * The URL of an svn:externals definition as it is written, which may still be relative (^/, //,
 * /, ../), so it is kept as text.
 */
public class ExternalUrl {

  private final String url;

  public ExternalUrl(String url) {
    this.url = url;
  }

  /**
   * Appends the path of the target branch, for example "http://host/repo" and "trunk" give
   * "http://host/repo/trunk"; an empty path leaves the URL as it is.
   */
  public ExternalUrl resolve(String path) {
    return new ExternalUrl(PathUtils.joinPath(url, path));
  }

  public String toString() {
    return url;
  }
}
