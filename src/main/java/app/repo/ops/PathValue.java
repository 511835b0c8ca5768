package app.repo.ops;

import app.soldevel.Layout;

/**
 * The URL a submodule is set up from, the URL it was derived from, and the layout it is read with.
 */
public class PathValue {
	private final SvnUrl baseUrl;
	private final Layout layout;
	private final SvnUrl url;

	/**
	 * No argument is checked, so the getters return whatever was passed, including null.
	 */
	public PathValue(SvnUrl baseUrl, Layout layout, SvnUrl url) {
		this.baseUrl = baseUrl;
		this.layout = layout;
		this.url = url;
	}

	public SvnUrl getBaseUrl() {
		return baseUrl;
	}

	public Layout getLayout() {
		return layout;
	}

	public SvnUrl getUrl() {
		return url;
	}
}
