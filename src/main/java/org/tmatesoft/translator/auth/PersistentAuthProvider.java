/*
 * Extends the SVNKit persistent credential store so that cache file names depend on a suffix as
 * well as on the realm, and so that realms beginning with '<' are cut after the first '>'.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNHostOptionsProvider;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

class PersistentAuthProvider extends DefaultSVNPersistentAuthenticationProvider {
	final String realmSuffix;
	final TranslatorAuthenticationManager owner;
	
	PersistentAuthProvider(TranslatorAuthenticationManager owner, File persistentDataBaseDir, String serverName, 
			ISVNAuthenticationStorageOptions options, DefaultSVNOptions svnOptions, 
			ISVNHostOptionsProvider hostOptionsProvider, String realmSuffix) 
	{
		super(persistentDataBaseDir, serverName, options, svnOptions, hostOptionsProvider);
		this.owner = owner;
		this.realmSuffix = realmSuffix;
	}

	@Override
	protected String getAuthFileName(String realm) {
		// The same realm with a different suffix gets a separate cache file name.
		return SVNFileUtil.computeChecksum(realm + ":" + realmSuffix);
	}
	
	@Override
	protected String preprocessRealm(String realm) {
		// Example: "<host:3690> Repo" becomes "<host:3690>", so any text after the bracket does
		// not change the cache entry.
		if (realm.startsWith("<")) {
			int i = realm.indexOf('>');
			if (i >= 0) {
				realm = realm.substring(0, i + 1);
			}
		}
		return realm;
	}
}
