package app.soldevel;

import app.repo.ops.SvnUrl;

/**
 * Where a remote's svn URLs come from: the repository root and the head URL under it.
 */
public interface ConfigEntry {

	SvnUrl getRootUrl();

	SvnUrl getHeadUrl();
}
