/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * Kind of a versioned node: none (absent), file, directory or unknown.
 */
public final class SVNNodeKind {

    public static final SVNNodeKind NONE = new SVNNodeKind("none");
    public static final SVNNodeKind FILE = new SVNNodeKind("file");
    public static final SVNNodeKind DIR = new SVNNodeKind("dir");
    public static final SVNNodeKind UNKNOWN = new SVNNodeKind("unknown");

    private final String name;

    private SVNNodeKind(String name) {
        this.name = name;
    }

    /**
     * The kind named as in the command-line tools' XML output ("file", "dir", "none").
     */
    public static SVNNodeKind parseKind(String kind) {
        if ("file".equals(kind)) {
            return FILE;
        } else if ("dir".equals(kind) || "directory".equals(kind)) {
            return DIR;
        } else if ("none".equals(kind) || kind == null) {
            return NONE;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
