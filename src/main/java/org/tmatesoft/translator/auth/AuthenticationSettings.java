package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

/**
 * Immutable bundle of authentication settings; the caches are held by reference, so callers
 * sharing an instance share cached decisions.
 */
public class AuthenticationSettings {

    /**
     * Every user of DEFAULT shares these two maps, so a store decision cached through it carries
     * over to all of them for the life of the process.
     */
    public static final AuthenticationSettings DEFAULT = new AuthenticationSettings(
            /* username                  */ null,
            /* password                  */ null,
            /* configDir                 */ null,
            /* fileName                  */ null,
            /* storePlainTextPasswords   */ true,
            /* storePlainTextPassphrases */ true,
            /* storage                   */ null,
            /* passwordCache             */ new HashMap(),
            /* passphraseCache           */ new HashMap()
    );

    private final String username;
    private final String password;
    private final File configDir;
    private final String fileName;
    private final boolean storePlainTextPasswords;
    private final boolean storePlainTextPassphrases;
    private final ISVNAuthenticationStorage storage;
    /**
     * Keyed by credential kind, with Boolean values, as CachingAuthStoreHandler expects.
     */
    private final Map passwordCache;
    private final Map passphraseCache;

    public AuthenticationSettings(String username, String password, File configDir, String fileName,
                                  boolean storePlainTextPasswords, boolean storePlainTextPassphrases,
                                  ISVNAuthenticationStorage storage, Map passwordCache, Map passphraseCache)
    {
        this.username = username;
        this.password = password;
        this.configDir = configDir;
        this.fileName = fileName;
        this.storePlainTextPasswords = storePlainTextPasswords;
        this.storePlainTextPassphrases = storePlainTextPassphrases;
        this.storage = storage;
        this.passwordCache = passwordCache;
        this.passphraseCache = passphraseCache;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public File getConfigDir() {
        return configDir;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean canStorePlainTextPasswords() {
        return storePlainTextPasswords;
    }

    public boolean canStorePlainTextPassphrases() {
        return storePlainTextPassphrases;
    }

    public ISVNAuthenticationStorage getStorage() {
        return storage;
    }

    public Map getPasswordCache() {
        return passwordCache;
    }

    public Map getPassphraseCache() {
        return passphraseCache;
    }

}
