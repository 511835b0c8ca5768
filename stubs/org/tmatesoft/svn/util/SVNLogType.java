/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.util;

/**
 * The area a debug log message comes from.
 */
public final class SVNLogType {

    /**
     * SVNKit's SVNLogType defines more areas than these three.
     */
    public static final SVNLogType DEFAULT = new SVNLogType("default");
    public static final SVNLogType NETWORK = new SVNLogType("network");
    public static final SVNLogType FSFS = new SVNLogType("fsfs");

    private final String name;

    private SVNLogType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
