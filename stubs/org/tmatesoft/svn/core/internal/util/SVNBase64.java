/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.Base64;

/**
 * Base64 encoding.
 */
public final class SVNBase64 {

    private SVNBase64() {
    }

    public static String byteArrayToBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
