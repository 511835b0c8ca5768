/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map that accepts null keys and values.
 */
public class SVNHashMap extends HashMap<Object, Object> {

    /**
     * This stub is a java.util.HashMap subclass, whereas SVNKit's SVNHashMap implements Map
     * directly, so instanceof HashMap checks differ.
     */
    private static final long serialVersionUID = 1L;

    public SVNHashMap() {
        super();
    }

    public SVNHashMap(Map<?, ?> map) {
        super(map);
    }
}
