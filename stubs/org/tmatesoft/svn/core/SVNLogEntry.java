/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.Map;

/**
 * One revision of a history query: its number, author, date, message, changed paths and
 * revision properties.
 */
public class SVNLogEntry {

    private final Map<String, SVNLogEntryPath> changedPaths;
    private final long revision;
    private final SVNProperties revisionProperties;

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, SVNProperties revisionProperties) {
        this.changedPaths = changedPaths;
        this.revision = revision;
        this.revisionProperties = revisionProperties == null ? new SVNProperties() : revisionProperties;
    }

    /**
     * Changed paths keyed by their absolute repository path, or null when they were not asked
     * for.
     */
    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return revisionProperties.getStringValue(SVNRevisionProperty.AUTHOR);
    }

    public Date getDate() {
        String date = revisionProperties.getStringValue(SVNRevisionProperty.DATE);
        return date == null ? null : org.tmatesoft.svn.core.internal.util.SVNDate.parseDate(date);
    }

    public String getMessage() {
        return revisionProperties.getStringValue(SVNRevisionProperty.LOG);
    }

    public SVNProperties getRevisionProperties() {
        return revisionProperties;
    }

    @Override
    public String toString() {
        return "r" + revision + " | " + getAuthor() + " | " + getDate() + " | " + getMessage();
    }
}
