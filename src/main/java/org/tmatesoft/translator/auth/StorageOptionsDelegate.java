/*
 * Forwards each storage-option query to the options its TranslatorAuthenticationManager holds at
 * that moment, reading them on every call so that replaced options take effect.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class StorageOptionsDelegate implements ISVNAuthenticationStorageOptions {
	
	final TranslatorAuthenticationManager outer;

	StorageOptionsDelegate(TranslatorAuthenticationManager outer) {
		this.outer = outer;
	}
	
	public boolean isNonInteractive() throws SVNException {
		return outer.getAuthenticationStorageOptions().isNonInteractive();
	}

	public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
		return outer.getAuthenticationStorageOptions().getAuthStoreHandler();
	}

	public boolean isSSLPassphrasePromptSupported() {
		// With the library's default options, the SSL prompt answer comes from the manager's own
		// flag and not from the options object.
		if (outer.getAuthenticationStorageOptions() == ISVNAuthenticationStorageOptions.DEFAULT) {
			return outer.isSSLPassphrasePromtSupported();
		}
		return outer.getAuthenticationStorageOptions().isSSLPassphrasePromptSupported();
	}
	
	public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
		return outer.getAuthenticationStorageOptions().getGnomeKeyringPasswordProvider();
	}
}
