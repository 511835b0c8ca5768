/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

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
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Hands out a fixed list of credentials, in order, for each kind asked for; an extra provider
 * may be set to be asked once the list is used up.
 */
public class BasicAuthenticationManager implements ISVNAuthenticationManager {

    private static final int DEFAULT_READ_TIMEOUT = 3600 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;

    private final List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();
    private final Map<String, Integer> positions = new HashMap<String, Integer>();
    private final Map<String, SVNAuthentication> accepted = new HashMap<String, SVNAuthentication>();
    private ISVNAuthenticationProvider provider;
    private SVNAuthentication lastFromProvider;
    private TrustManager trustManager;

    /**
     * Password, SSH and user-name credentials for the same user.
     */
    public BasicAuthenticationManager(String userName, String password) {
        this(new SVNAuthentication[] {
            new SVNPasswordAuthentication(userName, password, false, null, false),
            new SVNSSHAuthentication(userName, password, -1, false, null, false),
            new SVNUserNameAuthentication(userName, false, null, false)
        });
    }

    public BasicAuthenticationManager(SVNAuthentication[] authentications) {
        if (authentications != null) {
            for (SVNAuthentication a : authentications) {
                if (a != null) {
                    this.authentications.add(a);
                }
            }
        }
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
        this.provider = provider;
    }

    /**
     * No proxy: this manager only knows credentials.
     */
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        return null;
    }

    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        if (trustManager == null) {
            trustManager = defaultTrustManager();
        }
        return trustManager;
    }

    static TrustManager defaultTrustManager() throws SVNException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            return managers.length == 0 ? null : managers[0];
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e));
        }
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        positions.put(kind, 0);
        lastFromProvider = null;
        SVNAuthentication known = accepted.get(kind + "\u0000" + realm);
        if (known != null) {
            return known;
        }
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        List<SVNAuthentication> candidates = candidates(kind);
        Integer position = positions.get(kind);
        int index = position == null ? 0 : position;
        if (index < candidates.size()) {
            positions.put(kind, index + 1);
            return candidates.get(index);
        }
        if (provider != null) {
            SVNAuthentication fromProvider = provider.requestClientAuthentication(kind, url, realm, null, lastFromProvider, false);
            if (fromProvider != null) {
                lastFromProvider = fromProvider;
                return fromProvider;
            }
        }
        throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                "No credentials of kind '" + kind + "' for '" + realm + "'"));
    }

    /**
     * The listed credentials of this kind; for the user-name kind, the user names of the other
     * credentials serve when none is listed.
     */
    private List<SVNAuthentication> candidates(String kind) {
        List<SVNAuthentication> result = new ArrayList<SVNAuthentication>();
        for (SVNAuthentication a : authentications) {
            if (kind.equals(a.getKind())) {
                result.add(a);
            }
        }
        if (result.isEmpty() && USERNAME.equals(kind)) {
            for (SVNAuthentication a : authentications) {
                if (a.getUserName() != null) {
                    result.add(new SVNUserNameAuthentication(a.getUserName(), false, a.getURL(), false));
                    break;
                }
            }
        }
        return result;
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage,
                                          SVNAuthentication authentication) throws SVNException {
        String key = kind + "\u0000" + realm;
        if (accepted && authentication != null) {
            this.accepted.put(key, authentication);
        } else {
            this.accepted.remove(key);
        }
    }

    public void acknowledgeTrustManager(TrustManager manager) {
        this.trustManager = manager;
    }

    /**
     * Credentials are sent up front when a password is among them.
     */
    public boolean isAuthenticationForced() {
        for (SVNAuthentication a : authentications) {
            if (a instanceof SVNPasswordAuthentication) {
                return true;
            }
        }
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        return DEFAULT_READ_TIMEOUT;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return DEFAULT_CONNECT_TIMEOUT;
    }
}
