package app.soldevel;

import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.SvnUrl;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;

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

  /**
   * A URL under the repository root is written as "^/" and its path below the root; any other URL,
   * or any URL when the root is unknown, is written as it is.
   */
  public static ExternalUrl relative(SvnUrl url, SvnUrl root) {
    if (root != null && SVNPathUtil.isAncestor(root.toString(), url.toString())) {
      return new ExternalUrl("^/" + SVNPathUtil.getRelativePath(root.toString(), url.toString()));
    }
    return new ExternalUrl(url.toString());
  }

  /**
   * The absolute URL: "^/" is resolved against the repository root of the helper's remote, "../",
   * "//" and "/" against the URL of the owner directory on the helper's branch.
   */
  public SvnUrl resolve(SvnSubmoduleHelper helper, String owner) throws RepoException {
    // An absolute URL is used as it is, so it resolves even when the helper knows no root.
    if (SvnUrl.isUrl(url)) {
      return SvnUrl.parseEncoded(url);
    }
    SvnUrl root = helper.getTracking();
    SvnUrl head = helper.getHead();
    // Both URLs are required, even for "^/", because the resolve call below takes both.
    if (root == null || head == null) {
      throw new ConfigException("Cannot resolve relative url " + url + ": the svn url of the repository is unknown");
    }
    SVNExternal external = new SVNExternal(owner, url, null, null, false, false, true);
    try {
      return SvnUrl.wrap(external.resolveURL(root.getUrl(), head.appendPath(owner).getUrl()));
    } catch (SVNException e) {
      // SVNKit resolve errors are reported as ConfigException.
      throw new ConfigException(e);
    }
  }

  public String toString() {
    return url;
  }
}
