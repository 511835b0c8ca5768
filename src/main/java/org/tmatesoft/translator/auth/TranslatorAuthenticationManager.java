/*
 * Authentication manager that keeps SVNKit's defaults for a configuration directory and user name
 * but installs a persistent provider over the directory's auth subfolder. Callers can then save a
 * password for a repository URL through that provider.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;

public class TranslatorAuthenticationManager extends DefaultSVNAuthenticationManager {

    private final String userName;
    private final DefaultSVNPersistentAuthenticationProvider persistentProvider;


    public TranslatorAuthenticationManager(File dir, String userName)
    {
        super(dir, true, userName, null);
        this.userName = userName;

        // Uses the auth folder under dir and the storage options from the overriding method below.
        this.persistentProvider = new PersistentAuthProvider(this, new File(dir, "auth"), userName,
                createAuthenticationStorageOptions(), getDefaultOptions(), getHostOptionsProvider(), userName);

        setAuthenticationProvider(persistentProvider);
    }

    public void storePassword(String password, SVNURL svnurl) throws SVNException {
        // Local file URLs need no credentials, and a null URL leaves nothing to key by, so neither
        // is saved.
        if (svnurl == null || "file".equals(svnurl.getProtocol())) {
            return;
        }

        SVNPasswordAuthentication authentication = new SVNPasswordAuthentication(userName, password, true, svnurl, false);

        String storageKey = storageKey(svnurl);

        persistentProvider.saveAuthentication(authentication, ISVNAuthenticationManager.PASSWORD, storageKey);
    }

    @Override
    public ISVNAuthenticationStorageOptions createAuthenticationStorageOptions() {
        return new StorageOptionsDelegate(this);
    }

    private String storageKey(SVNURL svnurl) {
        return "<" + svnurl.getProtocol() + "://" + svnurl.getHost() + ":" + svnurl.getPort() + ">";
    }

}
