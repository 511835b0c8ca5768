/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.io.fs;

/**
 * Commit settings for local repositories.
 */
public final class FSCommitter {

    private static volatile boolean autoUnlock;

    private FSCommitter() {
    }

    /**
     * Whether locks on committed files are released after a commit to a local repository.
     */
    public static void setAutoUnlock(boolean unlock) {
        autoUnlock = unlock;
    }

    static boolean isAutoUnlock() {
        return autoUnlock;
    }
}
