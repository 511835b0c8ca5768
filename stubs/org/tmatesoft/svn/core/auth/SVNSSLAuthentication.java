/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/**
 * An SSL client certificate file with its passphrase.
 */
public class SVNSSLAuthentication extends SVNAuthentication {

    public static final String SSL = "SSL";

    private final File certificateFile;
    private final String password;

    public SVNSSLAuthentication(File certificateFile, String password, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSL, null, storageAllowed, url, partial);
        this.certificateFile = certificateFile;
        this.password = password;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Where the certificate comes from; always a certificate file here.
     */
    public String getSSLKind() {
        // This stub always reports SSL; SVNKit also reports MSCAPI for certificates from the
        // Windows store.
        return SSL;
    }

    /**
     * The key store alias of the certificate; certificates read from a file have none, so this
     * is the file's name.
     */
    public String getAlias() {
        return certificateFile == null ? null : certificateFile.getName();
    }
}
