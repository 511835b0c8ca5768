/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Asked between steps of long operations whether they should stop.
 */
public interface ISVNCanceller {

    void checkCancelled() throws SVNCancelException;
}
