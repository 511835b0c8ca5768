package app.soldevel;

import app.repo.ops.SvnUrl;

/**
 * A source and target svn URL pair; always reports itself as valid.
 */
public class TreePair implements ConfigEntry {
	private final SvnUrl from;
	private final SvnUrl to;

	public TreePair(SvnUrl from, SvnUrl to) {
		super();
		this.from = from;
		this.to = to;
	}

	/**
	 * The URL the remote's revisions are recorded under: the target when one is set, else the
	 * source.
	 */
	public SvnUrl getRootUrl() {
		return this.to != null ? this.to : this.from;
	}

	public SvnUrl getHeadUrl() {
		return this.from;
	}

	public boolean isValid() {
		return true;
	}
}
