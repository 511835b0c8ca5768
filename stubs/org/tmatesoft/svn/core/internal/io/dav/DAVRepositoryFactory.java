/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Sessions for http:// and https:// URLs.
 */
public class DAVRepositoryFactory extends SVNRepositoryFactory {

    public static void setup() {
        DAVRepositoryFactory factory = new DAVRepositoryFactory();
        registerRepositoryFactory("http", factory);
        registerRepositoryFactory("https", factory);
    }

    @Override
    protected SVNRepository createRepositoryImpl(SVNURL url) {
        // Gives a plain session with nothing HTTP-specific added, unlike SVNKit, which returns a
        // DAVRepository that speaks WebDAV itself.
        return new SVNRepository(url) {
        };
    }
}
