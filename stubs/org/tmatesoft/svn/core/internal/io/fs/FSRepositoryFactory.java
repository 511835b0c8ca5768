/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.fs;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Sessions for file:// URLs, that is local repositories.
 */
public class FSRepositoryFactory extends SVNRepositoryFactory {

    public static void setup() {
        registerRepositoryFactory("file", new FSRepositoryFactory());
    }

    @Override
    protected SVNRepository createRepositoryImpl(SVNURL url) {
        return new FSRepository(url);
    }
}
