/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.svn;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Sessions for svn:// and svn+NAME:// URLs.
 */
public class SVNRepositoryFactoryImpl extends SVNRepositoryFactory {

    /**
     * Registers the svn protocols. The connector given by the caller is only noted in the debug
     * log: connections are made by the command-line tools.
     */
    public static void setup(Object connectorFactory) {
        SVNRepositoryFactoryImpl factory = new SVNRepositoryFactoryImpl();
        registerRepositoryFactory("svn", factory);
        registerRepositoryFactory("svn+", factory);
        if (connectorFactory != null) {
            SVNDebugLog.getDefaultLog().logFine(SVNLogType.NETWORK, "svn protocol set up with " + connectorFactory);
        }
    }

    @Override
    protected SVNRepository createRepositoryImpl(SVNURL url) {
        // Gives a plain session with nothing svn-protocol-specific added, unlike SVNKit, which
        // returns its own svn protocol session.
        return new SVNRepository(url) {
        };
    }
}
