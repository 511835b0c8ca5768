/*
 * Fixed storage options for SVNKit, where the only configurable part is the store handler given at
 * construction. It always reports interactive mode, supported SSL passphrase prompts and no GNOME
 * keyring password provider, whatever other settings say.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class StorageOptions implements ISVNAuthenticationStorageOptions {

    private final ISVNAuthStoreHandler authStoreHandler;

    StorageOptions(ISVNAuthStoreHandler authStoreHandler) {
        this.authStoreHandler = authStoreHandler;
    }

    public boolean isNonInteractive() {
        return false;
    }

    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return authStoreHandler;
    }

	public boolean isSSLPassphrasePromptSupported()
	{
		return true;
	}

	public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider()
	{
		return null;
	}

}
