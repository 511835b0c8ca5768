/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Credentials for svn+ssh: a user name with either a password or a private key file and its
 * passphrase, and the SSH port.
 */
public class SVNSSHAuthentication extends SVNAuthentication {

    private final String password;
    private final File privateKeyFile;
    private final String passphrase;
    private final int portNumber;

    public SVNSSHAuthentication(String userName, String password, int portNumber, boolean storageAllowed,
                                SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSH, userName, storageAllowed, url, partial);
        this.password = password;
        this.privateKeyFile = null;
        this.passphrase = null;
        this.portNumber = portNumber;
    }

    public SVNSSHAuthentication(String userName, File privateKeyFile, String passphrase, int portNumber,
                                boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSH, userName, storageAllowed, url, partial);
        this.password = null;
        this.privateKeyFile = privateKeyFile;
        this.passphrase = passphrase;
        this.portNumber = portNumber;
    }

    public String getPassword() {
        return password;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getPassphrase() {
        return passphrase;
    }

    /**
     * The SSH port, or -1 for the port of the URL.
     */
    public int getPortNumber() {
        return portNumber;
    }
}
