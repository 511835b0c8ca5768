/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * What a commit produced: the new revision with its author and date.
 */
public class SVNCommitInfo {

    public static final SVNCommitInfo NULL = new SVNCommitInfo(-1, null, null, null);

    private final long newRevision;
    private final String author;
    private final Date date;
    private final SVNErrorMessage errorMessage;

    public SVNCommitInfo(long newRevision, String author, Date date, SVNErrorMessage errorMessage) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
        this.errorMessage = errorMessage;
    }

    public long getNewRevision() {
        return newRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return newRevision < 0 ? "EMPTY COMMIT" : "r" + newRevision + " by '" + author + "' at " + date;
    }
}
