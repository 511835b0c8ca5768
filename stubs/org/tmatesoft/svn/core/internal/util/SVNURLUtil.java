/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Relations between URLs.
 */
public final class SVNURLUtil {

    private SVNURLUtil() {
    }

    /**
     * The path of the child below the parent (percent-encoded when asked), or "" when the child
     * is the parent itself or not below it at all.
     */
    public static String getRelativeURL(SVNURL parent, SVNURL child, boolean encoded) {
        String parentText = encoded ? parent.toString() : parent.toDecodedString();
        String childText = encoded ? child.toString() : child.toDecodedString();
        String relative = SVNPathUtil.getRelativePath(parentText, childText);
        return relative == null ? "" : relative;
    }
}
