/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.Map;

/**
 * Client run-time options.
 */
public interface ISVNOptions {

    /**
     * Adds the auto-props configured for the file's name to the target map (a new map when it is
     * null) and returns it.
     */
    Map applyAutoProperties(File file, Map target);
}
