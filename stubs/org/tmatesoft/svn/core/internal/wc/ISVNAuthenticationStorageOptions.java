/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNException;

/**
 * How credentials may be asked for and stored.
 */
public interface ISVNAuthenticationStorageOptions {

    /**
     * Interactive, no keyring, no store handler (so plain-text storage is allowed), and no SSL
     * passphrase prompt.
     */
    ISVNAuthenticationStorageOptions DEFAULT = new ISVNAuthenticationStorageOptions() {
        public boolean isNonInteractive() {
            return false;
        }

        public ISVNAuthStoreHandler getAuthStoreHandler() {
            return null;
        }

        public boolean isSSLPassphrasePromptSupported() {
            return false;
        }

        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }
    };

    boolean isNonInteractive() throws SVNException;

    ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException;

    boolean isSSLPassphrasePromptSupported();

    ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider();
}
