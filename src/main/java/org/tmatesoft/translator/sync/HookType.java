/*
 * Tells apart hooks run by Subversion and hooks run by Git.
 */
package org.tmatesoft.translator.sync;

enum HookType {
    SVN_HOOK,
    GIT_HOOK
}
