/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

/**
 * Marks a source of tunnel commands for svn+NAME URLs. The command-line tools take their
 * tunnels from the SVN_SSH variable and the [tunnels] configuration, so nothing is asked of it
 * here and it is only carried by the repository pool.
 */
public interface ISVNTunnelProvider {
}
