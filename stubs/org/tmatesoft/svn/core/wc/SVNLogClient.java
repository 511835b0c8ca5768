/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

/**
 * History client settings.
 */
public class SVNLogClient {

    private boolean ignoreExternals;

    SVNLogClient() {
    }

    /**
     * Whether operations of this client leave svn:externals definitions alone.
     */
    public void setIgnoreExternals(boolean ignore) {
        this.ignoreExternals = ignore;
    }

    @Override
    public String toString() {
        return "log client" + (ignoreExternals ? " (externals ignored)" : "");
    }
}
