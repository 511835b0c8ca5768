/*
 * Gives an authentication manager for a realm and picks the realm used for a repository URL.
 */
package org.tmatesoft.translator.auth;

import app.repo.ops.SvnUrl;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public interface AuthSource {
	ISVNAuthenticationManager getAuthenticationManager(String realm);
	String getRealm(SvnUrl repositoryUrl);
}
