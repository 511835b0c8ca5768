/*
 * Console prompts that give SVNKit credentials for a realm and answer whether a secret may be kept
 * unencrypted. With no console (System.console() is null), requests get null and storage questions
 * get false, so nothing is asked.
 */
package org.tmatesoft.translator.auth;

import java.io.Console;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

/**
 * Interactive credentials: asks on the console for the credentials a realm needs and whether a
 * secret may be stored unencrypted. Without a console it offers nothing and allows no storing.
 */
class FileAuthStorage implements ISVNAuthenticationProvider, ISVNAuthStoreHandler {

    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                         SVNAuthentication previousAuth, boolean authMayBeStored) throws SVNException {
        Console console = System.console();
        if (console == null) {
            return null;
        }
        // The previous failure is printed first, so a repeated prompt shows why the last try was
        // rejected.
        if (errorMessage != null) {
            console.printf("%s%n", errorMessage.getMessage());
        }
        console.printf("Authentication realm: %s%n", realm);
        // A username-only request asks for the name alone.
        if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            String userName = console.readLine("Username: ");
            // A null from readLine, such as at end of input, yields null rather than an empty
            // name.
            return userName == null ? null : new SVNUserNameAuthentication(userName, authMayBeStored, url, false);
        }
        // Kinds other than username, password and SSH get null without any prompt.
        if (!ISVNAuthenticationManager.PASSWORD.equals(kind) && !ISVNAuthenticationManager.SSH.equals(kind)) {
            return null;
        }
        String userName = console.readLine("Username: ");
        if (userName == null) {
            return null;
        }
        // readPassword reads without echo. A null here also cancels the request.
        char[] password = console.readPassword("Password for '%s': ", userName);
        if (password == null) {
            return null;
        }
        if (ISVNAuthenticationManager.SSH.equals(kind)) {
            // The same name and password pair becomes SSH credentials with a port value of -1.
            return new SVNSSHAuthentication(userName, new String(password), -1, authMayBeStored, url, false);
        }
        return new SVNPasswordAuthentication(userName, new String(password), authMayBeStored, url, false);
    }

    public boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) throws SVNException {
        return confirm("password", realm);
    }

    public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) throws SVNException {
        return confirm("passphrase", realm);
    }

    private boolean confirm(String secret, String realm) {
        Console console = System.console();
        if (console == null) {
            return false;
        }
        // The prompt names both the kind of secret and the realm.
        String answer = console.readLine("Store %s for '%s' unencrypted (yes/no)? ", secret, realm);
        // Only "yes" in any case, with surrounding blanks trimmed, allows storing. A null answer
        // or any other text means no.
        return "yes".equalsIgnoreCase(answer == null ? null : answer.trim());
    }
}
