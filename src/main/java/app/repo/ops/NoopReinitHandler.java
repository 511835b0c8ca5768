package app.repo.ops;

import app.soldevel.ExternalDefinition;

/**
 * Leaves every submodule as it is.
 */
class NoopReinitHandler implements SubmoduleReinitHandler {

	/**
	 * Submodules keep their current setup, whatever status or URL is reported.
	 */
	public void handle(SubmoduleStatus submoduleStatus, ExternalDefinition definition, SvnUrl currentUrl) {
	}
}
