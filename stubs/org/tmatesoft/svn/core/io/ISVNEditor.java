/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.io;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Receives a tree change as a sequence of calls: open the root, open, add or delete entries
 * below it, change properties, send file contents as delta windows, and close everything in
 * reverse order. Paths are relative to the root of the edit.
 */
public interface ISVNEditor {

    void targetRevision(long revision) throws SVNException;

    void openRoot(long revision) throws SVNException;

    void deleteEntry(String path, long revision) throws SVNException;

    void absentDir(String path) throws SVNException;

    void absentFile(String path) throws SVNException;

    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openDir(String path, long revision) throws SVNException;

    /**
     * Sets (or with a null value removes) a property of the directory opened last.
     */
    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException;

    void closeDir() throws SVNException;

    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openFile(String path, long revision) throws SVNException;

    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException;

    void closeFile(String path, String textChecksum) throws SVNException;

    SVNCommitInfo closeEdit() throws SVNException;

    void abortEdit() throws SVNException;

    /**
     * Declared here directly; SVNKit's ISVNEditor inherits the three delta methods from
     * ISVNDeltaConsumer.
     */
    void applyTextDelta(String path, String baseChecksum) throws SVNException;

    OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException;

    void textDeltaEnd(String path) throws SVNException;
}
