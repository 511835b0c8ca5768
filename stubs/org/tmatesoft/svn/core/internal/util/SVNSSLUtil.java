/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.util;

import java.security.cert.CertificateException;

/**
 * SSL certificate helpers.
 */
public final class SVNSSLUtil {

    private SVNSSLUtil() {
    }

    /**
     * Raised by trust managers that refuse a server certificate.
     */
    public static class CertificateNotTrustedException extends CertificateException {

        private static final long serialVersionUID = 1L;

        public CertificateNotTrustedException(String message) {
            super(message);
        }
    }
}
