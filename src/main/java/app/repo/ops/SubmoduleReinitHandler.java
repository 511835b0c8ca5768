package app.repo.ops;

import app.soldevel.ExternalDefinition;

import app.errors.RepoException;

/**
 * Interface that defines how submodules should be re-initialized in case of mismatch with original URL or missing head. 
 */
public interface SubmoduleReinitHandler {
	/**
	 * The default handler performs no re-initialization.
	 */
	SubmoduleReinitHandler DEFAULT = new NoopReinitHandler();

	void handle(SubmoduleStatus submoduleStatus, ExternalDefinition definition,
			SvnUrl currentUrl) throws RepoException;
}
