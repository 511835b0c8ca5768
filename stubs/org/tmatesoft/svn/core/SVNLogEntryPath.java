/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * One changed path of a revision: how it changed and, for copies, where it was copied from.
 */
public class SVNLogEntryPath {

    public static final char TYPE_ADDED = 'A';
    public static final char TYPE_DELETED = 'D';
    public static final char TYPE_MODIFIED = 'M';
    public static final char TYPE_REPLACED = 'R';

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final SVNNodeKind kind;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, SVNNodeKind kind) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.kind = kind == null ? SVNNodeKind.UNKNOWN : kind;
    }

    public String getPath() {
        return path;
    }

    public char getType() {
        return type;
    }

    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return " " + type + " " + path + (copyPath != null ? " (from " + copyPath + ":" + copyRevision + ")" : "");
    }
}
