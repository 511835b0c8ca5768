/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;

/**
 * Entry points for the user's Subversion configuration.
 */
public final class SVNWCUtil {

    private SVNWCUtil() {
    }

    /**
     * The user's configuration directory: %APPDATA%\Subversion on Windows, ~/.subversion
     * elsewhere.
     */
    public static File getDefaultConfigurationDirectory() {
        String appData = System.getenv("APPDATA");
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows") && appData != null) {
            return new File(appData, "Subversion");
        }
        return new File(System.getProperty("user.home"), ".subversion");
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager() {
        return createDefaultAuthenticationManager(getDefaultConfigurationDirectory(), null, null, true);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(File configDir, String userName,
                                                                               String password, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir, storeAuth, userName, password);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(File configDir, String userName,
                                                                               String password, File privateKey,
                                                                               String passphrase, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir, storeAuth, userName, password, privateKey, passphrase);
    }
}
