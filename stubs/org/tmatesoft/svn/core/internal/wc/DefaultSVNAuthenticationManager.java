/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Authentication manager over a Subversion configuration directory. Credentials are tried in
 * this order: those accepted earlier in this run (runtime storage), the user name and password
 * given to the constructor, then the provider (by default the credentials cached under the
 * directory's "auth" folder). Accepted credentials are remembered and, when storing is on, saved
 * to the cache. Proxy and timeouts come from the [global] section of the directory's "servers"
 * file.
 */
public class DefaultSVNAuthenticationManager implements ISVNAuthenticationManager {

    private final File configDirectory;
    private final boolean storeAuth;
    private final String userName;
    private final String password;
    private final File privateKey;
    private final String passphrase;
    private final Map<String, List<SVNAuthentication>> pending = new HashMap<String, List<SVNAuthentication>>();
    private final Map<String, SVNAuthentication> fromProvider = new HashMap<String, SVNAuthentication>();
    private ISVNAuthenticationProvider provider;
    private ISVNAuthenticationStorageOptions storageOptions;
    private ISVNAuthenticationStorage runtimeStorage;
    private ISVNHostOptionsProvider hostOptionsProvider;
    private DefaultSVNOptions options;
    private TrustManager trustManager;

    public DefaultSVNAuthenticationManager(File configDirectory, boolean storeAuth, String userName, String password) {
        this(configDirectory, storeAuth, userName, password, null, null);
    }

    public DefaultSVNAuthenticationManager(File configDirectory, boolean storeAuth, String userName, String password,
                                           File privateKey, String passphrase) {
        this.configDirectory = configDirectory == null ? org.tmatesoft.svn.core.wc.SVNWCUtil.getDefaultConfigurationDirectory() : configDirectory;
        this.storeAuth = storeAuth;
        this.userName = userName;
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.storageOptions = createAuthenticationStorageOptions();
        this.provider = new DefaultSVNPersistentAuthenticationProvider(new File(this.configDirectory, "auth"), userName,
                this.storageOptions, getDefaultOptions(), getHostOptionsProvider());
    }

    /**
     * The storage options used unless others are set; subclasses may give their own. Called
     * from the constructor, so overriding versions must not rely on their own fields.
     */
    public ISVNAuthenticationStorageOptions createAuthenticationStorageOptions() {
        return ISVNAuthenticationStorageOptions.DEFAULT;
    }

    public void setAuthenticationStorageOptions(ISVNAuthenticationStorageOptions storageOptions) {
        this.storageOptions = storageOptions == null ? ISVNAuthenticationStorageOptions.DEFAULT : storageOptions;
    }

    public ISVNAuthenticationStorageOptions getAuthenticationStorageOptions() {
        return storageOptions;
    }

    /**
     * The command-line tools run non-interactively here, so there is never a prompt for an SSL
     * client certificate's passphrase.
     */
    public boolean isSSLPassphrasePromtSupported() {
        return false;
    }

    public void setRuntimeStorage(ISVNAuthenticationStorage runtimeStorage) {
        this.runtimeStorage = runtimeStorage;
    }

    public DefaultSVNOptions getDefaultOptions() {
        if (options == null) {
            options = new DefaultSVNOptions(configDirectory, true);
        }
        return options;
    }

    public ISVNHostOptionsProvider getHostOptionsProvider() {
        if (hostOptionsProvider == null) {
            hostOptionsProvider = new ISVNHostOptionsProvider() {
                @Override
                public String toString() {
                    return "host options of " + configDirectory;
                }
            };
        }
        return hostOptionsProvider;
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
        this.provider = provider;
    }

    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        Map<String, String> global = readServers();
        final String host = global.get("http-proxy-host");
        if (host == null || url == null || !url.getProtocol().startsWith("http")) {
            return null;
        }
        final int port = parseInt(global.get("http-proxy-port"), 80);
        final String user = global.get("http-proxy-username");
        final String pass = global.get("http-proxy-password");
        return new ISVNProxyManager() {
            public String getProxyHost() {
                return host;
            }

            public int getProxyPort() {
                return port;
            }

            public String getProxyUserName() {
                return user;
            }

            public String getProxyPassword() {
                return pass;
            }

            public void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage) {
                if (!accepted && errorMessage != null) {
                    org.tmatesoft.svn.util.SVNDebugLog.getDefaultLog().logError(org.tmatesoft.svn.util.SVNLogType.NETWORK,
                            "Proxy " + host + ":" + port + " rejected: " + errorMessage.getMessage());
                }
            }
        };
    }

    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] managers = factory.getTrustManagers();
                trustManager = managers.length == 0 ? null : managers[0];
            } catch (Exception e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e));
            }
        }
        return trustManager;
    }

    public void acknowledgeTrustManager(TrustManager manager) {
        this.trustManager = manager;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        String key = kind + "\u0000" + realm;
        List<SVNAuthentication> candidates = new ArrayList<SVNAuthentication>();
        if (runtimeStorage != null) {
            Object stored = runtimeStorage.getData(kind, realm);
            if (stored instanceof SVNAuthentication) {
                candidates.add((SVNAuthentication) stored);
            }
        }
        SVNAuthentication explicit = explicitAuthentication(kind, url);
        if (explicit != null) {
            candidates.add(explicit);
        }
        pending.put(key, candidates);
        fromProvider.remove(key);
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        String key = kind + "\u0000" + realm;
        List<SVNAuthentication> candidates = pending.get(key);
        if (candidates != null && !candidates.isEmpty()) {
            return candidates.remove(0);
        }
        if (provider != null) {
            SVNAuthentication previous = fromProvider.get(key);
            SVNAuthentication next = provider.requestClientAuthentication(kind, url, realm, null, previous, storeAuth);
            if (next != null) {
                fromProvider.put(key, next);
                return next;
            }
        }
        throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                "No credentials of kind '" + kind + "' for '" + realm + "'"));
    }

    private SVNAuthentication explicitAuthentication(String kind, SVNURL url) {
        if (userName == null) {
            return null;
        }
        if (PASSWORD.equals(kind) && password != null) {
            return new SVNPasswordAuthentication(userName, password, storeAuth, url, false);
        } else if (SSH.equals(kind) && privateKey != null) {
            return new SVNSSHAuthentication(userName, privateKey, passphrase, -1, storeAuth, url, false);
        } else if (SSH.equals(kind) && password != null) {
            return new SVNSSHAuthentication(userName, password, -1, storeAuth, url, false);
        } else if (USERNAME.equals(kind)) {
            return new SVNUserNameAuthentication(userName, storeAuth, url, false);
        }
        return null;
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage,
                                          SVNAuthentication authentication) throws SVNException {
        if (!accepted || authentication == null) {
            return;
        }
        if (runtimeStorage != null) {
            runtimeStorage.putData(kind, realm, authentication);
        }
        if (storeAuth && authentication.isStorageAllowed() && provider instanceof DefaultSVNPersistentAuthenticationProvider) {
            ((DefaultSVNPersistentAuthenticationProvider) provider).saveAuthentication(authentication, kind, realm);
        }
    }

    /**
     * Credentials are sent without waiting for a challenge when both user name and password
     * were given.
     */
    public boolean isAuthenticationForced() {
        return userName != null && password != null;
    }

    public int getReadTimeout(SVNRepository repository) {
        return parseInt(readServers().get("http-timeout"), 3600) * 1000;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return parseInt(readServers().get("http-timeout"), 60) * 1000;
    }

    private Map<String, String> readServers() {
        Map<String, String> global = new HashMap<String, String>();
        File servers = new File(configDirectory, "servers");
        if (!servers.isFile()) {
            return global;
        }
        try {
            boolean inGlobal = false;
            for (String line : SVNFileUtil.readFile(servers).split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) {
                    inGlobal = trimmed.equals("[global]");
                } else if (inGlobal && !trimmed.startsWith("#") && trimmed.indexOf('=') > 0) {
                    int eq = trimmed.indexOf('=');
                    global.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                }
            }
        } catch (SVNException e) {
            org.tmatesoft.svn.util.SVNDebugLog.getDefaultLog().logFine(org.tmatesoft.svn.util.SVNLogType.DEFAULT, e);
        }
        return global;
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
