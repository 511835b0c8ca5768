/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

/**
 * Marks a source of the password that unlocks a desktop keyring. Credentials are kept in the
 * configuration directory here, so no keyring is ever unlocked and the type only travels
 * through storage options.
 */
public interface ISVNGnomeKeyringPasswordProvider {
}
