package app.soldevel;

import app.errors.RepoException;

/**
 * Stores a RepositoryLocation as a "path" key, resolved against the git directory when relative,
 * plus an optional "subpath" key appended to the location's URL; a missing path reads back as
 * null.
 */
class BasicSvnProvider implements SettingsStorage {

  public boolean accepts(ConfigEntry value) {
    return value instanceof RepositoryLocation;
  }

  public ConfigEntry open(RepoContext ctx, PropertyBag s, String branch, String tree) throws RepoException {
    final String path = s.getString(branch, tree, "path");
    // Without "path" the location is unset, and "subpath" is not read.
    if (path == null)
      return null;
    final String subPath = s.getString(branch, tree, "subpath");
    return RepositoryLocation.open(ctx.getWorkingCopy().getGitDir(), path, subPath);
  }

  public void save(RepoContext ctx, PropertyBag s, String branch, String tree, ConfigEntry value) {
    final RepositoryLocation location = (RepositoryLocation) value;
    s.setSubsectionString(branch, tree, "path", location.getPathString());
    // A location without a URL removes "subpath", so an old value is not left behind.
    if (location.getUrlString() != null)
      s.setSubsectionString(branch, tree, "subpath", location.getUrlString());
    else
      s.unsetValue(branch, tree, "subpath");
  }
}
