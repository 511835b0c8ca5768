/*
 * Storage options for runs without a user at hand: they report non-interactive mode, refuse SSL
 * passphrase prompts and offer no store handler and no keyring password provider.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

final class NonInteractiveStorageOptions implements ISVNAuthenticationStorageOptions {
	
	public boolean isSSLPassphrasePromptSupported() {
			return false;
	}
	
	public boolean isNonInteractive() {
		return true;
	}
	
	public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {		
		return null;
	}
	
	public ISVNAuthStoreHandler getAuthStoreHandler() {
		return null;
	}
}
