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

	public SvnUrl getRootUrl() {
		return this.from;
	}

	public SvnUrl getHeadUrl() {
		return this.to;
	}

	public boolean isValid() {
		return true;
	}
}
