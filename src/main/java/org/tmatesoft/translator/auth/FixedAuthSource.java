/*
 * Hands out one prebuilt authentication manager for every realm and never names a realm for a
 * repository.
 */
package org.tmatesoft.translator.auth;

import app.repo.ops.SvnUrl;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class FixedAuthSource implements AuthSource {
	
	private final ISVNAuthenticationManager manager;

	public static FixedAuthSource createDefault() {
		// Uses the default Subversion configuration directory with no user name or password.
		ISVNAuthenticationManager m = SVNWCUtil.createDefaultAuthenticationManager(SVNWCUtil.getDefaultConfigurationDirectory(), null, null, false);
		return new FixedAuthSource(m);
	}

	public FixedAuthSource(ISVNAuthenticationManager manager) {
		this.manager = manager;
	}
	
	public ISVNAuthenticationManager getAuthenticationManager(String realm) {
		return this.manager;
	}
	
	public String getRealm(SvnUrl repositoryUrl) {
		return null;
	}
}
