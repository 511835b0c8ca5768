package org.tmatesoft.translator.model;

import java.util.Date;

import app.author.LogOptions;
import org.tmatesoft.translator.command2.CommitInfo;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Log message, Subversion author and date of a translated git commit. The author is already
 * mapped, so the log options are not consulted again.
 */
public class CommitMetadata implements CommitInfo {

    private final String message;
    private final String author;
    private final Date date;

    public CommitMetadata(String message, String author, Date date) {
        this.message = message;
        this.author = author;
        this.date = date;
    }

    /**
     * The stored message is returned for any context, so it must already be final when the object
     * is built.
     */
    public String formatRevision(RepositoryContext repositoryContext) {
        return message;
    }

    /**
     * The author was mapped before construction; the options argument is ignored.
     */
    public String formatAuthor(LogOptions authorInfo) {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String toString() {
        return "commit by " + author + " at " + date + ": " + message;
    }

}
