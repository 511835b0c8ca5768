/*
 * Wraps another store handler and remembers, per credential kind, whether plain-text passwords and
 * passphrases may be stored. The delegate is asked at most once per kind for each question, as
 * long as the maps keep their entries. Answers live in the two maps supplied by the caller, which
 * may be shared beyond this instance.
 */
package org.tmatesoft.translator.auth;

import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

class CachingAuthStoreHandler implements ISVNAuthStoreHandler {

    private final ISVNAuthStoreHandler delegate;
    private final Map passwordCache;
    private final Map passphraseCache;


    public CachingAuthStoreHandler(ISVNAuthStoreHandler delegate, Map passwordCache, Map passphraseCache) {
        this.delegate = delegate;
        this.passwordCache = passwordCache;
        this.passphraseCache = passphraseCache;
    }

    public boolean canStorePlainTextPasswords(String kind, SVNAuthentication authentication) throws SVNException {
        // A cached answer wins even when the authentication argument differs from the one first
        // seen. Stored values must be Boolean for this cast to succeed.
        if (passwordCache.containsKey(kind)) {
            return ((Boolean)passwordCache.get(kind)).booleanValue();
        }
        boolean result = delegate.canStorePlainTextPasswords(kind, authentication);
        passwordCache.put(kind, Boolean.valueOf(result));
        return result;
    }

    public boolean canStorePlainTextPassphrases(String kind, SVNAuthentication authentication) throws SVNException {
        if (passphraseCache.containsKey(kind)) {
            return ((Boolean)passphraseCache.get(kind)).booleanValue();
        }
        boolean result = delegate.canStorePlainTextPassphrases(kind, authentication);
        passphraseCache.put(kind, Boolean.valueOf(result));
        return result;
    }

}
