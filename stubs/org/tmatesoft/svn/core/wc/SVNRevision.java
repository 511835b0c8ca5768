/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

import java.util.Date;

/**
 * A revision given by number, by date or by name (HEAD, BASE).
 */
public final class SVNRevision {

    public static final SVNRevision HEAD = new SVNRevision("HEAD", -1, null);
    public static final SVNRevision BASE = new SVNRevision("BASE", -1, null);
    public static final SVNRevision UNDEFINED = new SVNRevision(null, -1, null);

    private final String name;
    private final long number;
    private final Date date;

    private SVNRevision(String name, long number, Date date) {
        this.name = name;
        this.number = number;
        this.date = date;
    }

    /**
     * The revision with this number; negative numbers give {@link #UNDEFINED}.
     */
    public static SVNRevision create(long number) {
        return number < 0 ? UNDEFINED : new SVNRevision(null, number, null);
    }

    public static SVNRevision create(Date date) {
        return date == null ? UNDEFINED : new SVNRevision(null, -1, (Date) date.clone());
    }

    /**
     * The number, or -1 for revisions given by name or date.
     */
    public long getNumber() {
        return number;
    }

    public Date getDate() {
        return date == null ? null : (Date) date.clone();
    }

    public String getName() {
        return name;
    }

    /**
     * False only for {@link #UNDEFINED}.
     */
    public boolean isValid() {
        return number >= 0 || date != null || name != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNRevision)) {
            return false;
        }
        SVNRevision r = (SVNRevision) o;
        return number == r.number && (name == null ? r.name == null : name.equals(r.name))
                && (date == null ? r.date == null : date.equals(r.date));
    }

    @Override
    public int hashCode() {
        return (int) number ^ (name == null ? 0 : name.hashCode()) ^ (date == null ? 0 : date.hashCode());
    }

    @Override
    public String toString() {
        if (number >= 0) {
            return String.valueOf(number);
        } else if (name != null) {
            return name;
        } else if (date != null) {
            return "{" + org.tmatesoft.svn.core.internal.util.SVNDate.formatDate(date) + "}";
        }
        return "{invalid revision}";
    }
}
