/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.Arrays;

/**
 * Directory listing in a stable order.
 */
public final class SVNFileListUtil {

    private SVNFileListUtil() {
    }

    /**
     * The directory's entries sorted by name, or null when it cannot be listed.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }
}
