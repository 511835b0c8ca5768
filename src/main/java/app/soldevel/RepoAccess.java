/*
 * Builds an SVNKit repository pool from optional proxy settings and opens SVNRepository
 * connections by URL through it. With settings, the pool gets the project's authentication manager
 * and the settings' tunnel provider; without them it gets SVNKit's default authentication manager
 * and no tunnel provider. The static initializer registers the file, DAV and svn protocol
 * factories when the class loads, before any repository can be created.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ProxySettings;
import app.repo.ops.SvnUrl;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * Manages SVNRepository instances through a repository pool.
 */
public class RepoAccess
{
	private final ISVNRepositoryPool pool;
	/**
	 * Root detection is on unless the system property
	 * svngitkit.dont-detect-repository-roots-for-authentication is set to true.
	 */
	private static final boolean detectRepoRoots = !Boolean.getBoolean("svngitkit.dont-detect-repository-roots-for-authentication");

	public static RepoAccess create(ProxySettings proxySettings)
	{
		final ISVNAuthenticationManager authenticationManager = createAuthManager(proxySettings);
		// With null settings the pool gets no tunnel provider.
		final ISVNTunnelProvider tunnelProvider = proxySettings != null ? proxySettings.getTunnelProvider() : null;
		DefaultSVNRepositoryPool repositoryPool = new DefaultSVNRepositoryPool(authenticationManager, tunnelProvider);
		repositoryPool.setDebugLog(SVNDebugLog.getDefaultLog());
		return new RepoAccess(repositoryPool);
	}

	public RepoAccess(ISVNRepositoryPool pool)
	{
		this.pool = pool;
	}

	@SneakyThrows
	public SVNRepository createRepository(SvnUrl repoRoot, boolean closeWhenDone)
	{
		try {
			// closeWhenDone is passed straight to the pool.
			return pool.createRepository(repoRoot.getUrl(), closeWhenDone);
		}
		catch (SVNException e) {
			throw RepoException.wrap(e);
		}
	}

	public void dispose()
	{
		// Releases the repositories the pool holds; afterwards this instance should not be used to
		// create more.
		pool.dispose();
	}

	public ISVNRepositoryPool getPool()
	{
		return pool;
	}

	private static ISVNAuthenticationManager createAuthManager(ProxySettings proxySettings)
	{
		if (proxySettings != null) {
			// The root-detection flag is only passed to the project's manager, never to the
			// default one.
			return new SvnAuthenticationManager(proxySettings, detectRepoRoots);
		}
		else {
			return SVNWCUtil.createDefaultAuthenticationManager();
		}
	}

	// init

	static {
		FSRepositoryFactory.setup();
		// Registers http and https access through WebDAV.
		DAVRepositoryFactory.setup();
		// Registers the svn protocol factory, passing an SvnSetupHook.
		SVNRepositoryFactoryImpl.setup(new SvnSetupHook());
	}
}
