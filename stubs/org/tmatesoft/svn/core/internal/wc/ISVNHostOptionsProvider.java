/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

/**
 * Marks a source of per-host client options, handed from an authentication manager to its
 * persistent credential store.
 */
public interface ISVNHostOptionsProvider {
}
