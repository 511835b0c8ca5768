/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.UUID;

import org.tmatesoft.svn.core.SVNException;

/**
 * Generates unique identifiers in the usual 8-4-4-4-12 hexadecimal form.
 */
public final class SVNUUIDGenerator {

    private SVNUUIDGenerator() {
    }

    public static String generateUUIDString() throws SVNException {
        return UUID.randomUUID().toString();
    }
}
