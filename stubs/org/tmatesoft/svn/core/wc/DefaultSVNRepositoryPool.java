/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Keeps one reusable session per thread and server (protocol, host and port); every session it
 * opens gets the pool's authentication manager.
 */
public class DefaultSVNRepositoryPool implements ISVNRepositoryPool {

    private final Map<String, SVNRepository> sessions = new HashMap<String, SVNRepository>();
    private final ISVNTunnelProvider tunnelProvider;
    private ISVNAuthenticationManager authManager;
    private ISVNDebugLog debugLog;

    public DefaultSVNRepositoryPool(ISVNAuthenticationManager authManager, ISVNTunnelProvider tunnelProvider) {
        this.authManager = authManager;
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * Where the pool reports opening and closing sessions.
     */
    public void setDebugLog(ISVNDebugLog log) {
        this.debugLog = log;
    }

    private ISVNDebugLog log() {
        return debugLog != null ? debugLog : SVNDebugLog.getDefaultLog();
    }

    public synchronized SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException {
        String key = Thread.currentThread().getId() + " " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
        if (mayReuse) {
            SVNRepository pooled = sessions.get(key);
            if (pooled != null) {
                pooled.setLocation(url, false);
                return pooled;
            }
        }
        // This stub hands the new session only the authentication manager and names the tunnel
        // provider just in the log message, whereas SVNKit's pool also gives each session it opens
        // the tunnel provider and debug log.
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(authManager);
        log().logFine(SVNLogType.NETWORK, "opened session at " + url
                + (tunnelProvider != null ? " (tunnels by " + tunnelProvider + ")" : ""));
        if (mayReuse) {
            sessions.put(key, repository);
        }
        return repository;
    }

    public synchronized void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        this.authManager = authManager;
        for (SVNRepository repository : sessions.values()) {
            repository.setAuthenticationManager(authManager);
        }
    }

    public synchronized void dispose() {
        for (SVNRepository repository : sessions.values()) {
            repository.closeSession();
        }
        log().logFine(SVNLogType.NETWORK, "closed " + sessions.size() + " pooled sessions");
        sessions.clear();
    }
}
