/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

/**
 * Gives the clients for the various operations; each manager has one of each, made on first
 * use.
 */
public class SVNClientManager {

    private SVNLogClient logClient;

    private SVNClientManager() {
    }

    public static SVNClientManager newInstance() {
        return new SVNClientManager();
    }

    public synchronized SVNLogClient getLogClient() {
        if (logClient == null) {
            logClient = new SVNLogClient();
        }
        return logClient;
    }
}
