/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Receives the entries of a listed directory one at a time.
 */
public interface ISVNDirEntryHandler {

    void handleDirEntry(SVNDirEntry dirEntry) throws SVNException;
}
