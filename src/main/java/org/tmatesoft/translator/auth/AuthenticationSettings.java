/*
 * Holder for the authentication choices handed to the SVN layer, with every field final. It
 * carries an optional username and password, a configuration directory and file name, and flags
 * for non-interactive use and server-certificate trust. It also holds an optional credential
 * storage and two maps that cache per-kind answers. Values are stored exactly as passed and
 * returned unchanged by the getters, so for every reference field null simply means nothing was
 * given.
 */
package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

public class AuthenticationSettings {

    /**
     * Baseline used when no explicit settings exist: nothing supplied, non-interactive, and server
     * certificates trusted. Its two caches are single HashMap instances, so every caller of
     * DEFAULT shares and fills the same maps.
     */
    public static final AuthenticationSettings DEFAULT = new AuthenticationSettings(
            /* username                  */ null,
            /* password                  */ null,
            /* configDir                 */ null,
            /* fileName                  */ null,
            /* nonInteractive            */ true,
            /* trustServerCert           */ true,
            /* storage                   */ null,
            /* passwordCache             */ new HashMap(),
            /* passphraseCache           */ new HashMap()
    );

    private final String username;
    private final String password;
    private final File configDir;
    private final String fileName;
    private final boolean nonInteractive;
    private final boolean trustServerCert;
    private final ISVNAuthenticationStorage storage;
    /**
     * Keyed by credential kind. The map reference is kept as given, so the caller and this object
     * see the same contents.
     */
    private final Map passwordCache;
    private final Map passphraseCache;

    public AuthenticationSettings(String username, String password, File configDir, String fileName,
                                  boolean nonInteractive, boolean trustServerCert,
                                  ISVNAuthenticationStorage storage, Map passwordCache, Map passphraseCache)
    {
        this.username = username;
        this.password = password;
        this.configDir = configDir;
        this.fileName = fileName;
        this.nonInteractive = nonInteractive;
        this.trustServerCert = trustServerCert;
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

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    public boolean isTrustServerCert() {
        return trustServerCert;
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
