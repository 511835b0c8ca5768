/*
 * Names the configured default realm for every repository and, given a realm, builds a
 * TranslatorAuthenticationManager over the fixed configuration directory.
 */
package org.tmatesoft.translator.auth;

import app.repo.ops.SvnUrl;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Each call builds a new TranslatorAuthenticationManager over the same directory. A null realm gives null.
 */
public class DirectoryAuthSource implements AuthSource {
	
	private final File configDir;
	private final String defaultRealm;

	public static DirectoryAuthSource create(File configDir, String defaultRealm) {
		return new DirectoryAuthSource(configDir, defaultRealm);
	}

	public DirectoryAuthSource(File configDir, String defaultRealm) {
		this.configDir = configDir;
		this.defaultRealm = defaultRealm;
	}
	
	public ISVNAuthenticationManager getAuthenticationManager(String realm) {
		if (realm == null) {
			return null;
		}
		return new TranslatorAuthenticationManager(this.configDir, realm);
	}
	
	/**
	 * The URL is ignored; the result is whatever default was passed in, which may be null.
	 */
	public String getRealm(SvnUrl repositoryUrl) {
		return this.defaultRealm;
	}
}
