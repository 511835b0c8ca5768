/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * A node as listed in a directory: name, kind, size and the revision that last changed it.
 */
public class SVNDirEntry {

    private final SVNURL url;
    private final SVNURL repositoryRoot;
    private final String name;
    private final SVNNodeKind kind;
    private final long size;
    private final long revision;
    private final Date date;
    private final String author;
    private String relativePath;

    public SVNDirEntry(SVNURL url, SVNURL repositoryRoot, String name, SVNNodeKind kind, long size,
                       long revision, Date date, String author) {
        this.url = url;
        this.repositoryRoot = repositoryRoot;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.revision = revision;
        this.date = date;
        this.author = author;
        this.relativePath = name;
    }

    public SVNURL getURL() {
        return url;
    }

    public SVNURL getRepositoryRoot() {
        return repositoryRoot;
    }

    public String getName() {
        return name;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public long getSize() {
        return size;
    }

    /**
     * The revision in which this node was last changed.
     */
    public long getRevision() {
        return revision;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The path relative to the listed directory; equal to the name for a direct child.
     */
    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    @Override
    public String toString() {
        return kind + " " + relativePath + " r" + revision + " " + author;
    }
}
