/*
 * Stores TreePair entries in a property bag under a branch and tree subsection. The key "url"
 * holds the head URL, and "rewriteRoot" holds the root URL only when it differs from the head.
 * open reverses this: it returns null when there is no "url" key and leaves the root null when
 * "rewriteRoot" is absent.
 */
package app.soldevel;

import app.errors.ConfigException;
import app.repo.ops.SvnUrl;

class ExternalSpecCodec implements SettingsStorage {

  @Override
  public boolean accepts(ConfigEntry value) {
    return value instanceof TreePair;
  }

  @Override
  public ConfigEntry open(RepoContext ctx, PropertyBag s, String branch, String tree) throws ConfigException {
    final String url = s.getString(branch, tree, "url");
    if (url == null)
      return null;
    final String rewriteTo = s.getString(branch, tree, "rewriteRoot");
    final SvnUrl urlValue = SvnUrl.parseEncoded(url);
    final SvnUrl rewriteToValue = rewriteTo == null ? null : SvnUrl.parseEncoded(rewriteTo);
    return new TreePair(urlValue, rewriteToValue);
  }

  @Override
  public void save(RepoContext ctx, PropertyBag s, String branch, String tree, ConfigEntry value) {
    s.setSubsectionString(branch, tree, "url", value.getHeadUrl().toString());
    final SvnUrl rewriteToValue = value.getRootUrl();
    // When the root is null or equals the head, any old rewriteRoot is unset so a stale value
    // cannot remain in the bag.
    if (rewriteToValue != null && !rewriteToValue.equals(value.getHeadUrl()))
      s.setSubsectionString(branch, tree, "rewriteRoot", rewriteToValue.toString());
    else
      s.unsetValue(branch, tree, "rewriteRoot");
  }

}
