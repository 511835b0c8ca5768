/*
 * Implements ProxySettings with no credentials, proxy host or tunnel. Every lookup returns null or
 * 0, except session options, which come back as a new NamedValue built from null. Every setter and
 * acknowledge ignore their input, and certificate verification answers false. Session passes this
 * provider when opening the Git-Subversion context, so any credential, key or certificate request
 * gets nothing from it.
 */
package org.tmatesoft.translator.sync;

import app.repo.ops.NamedItem;
import app.repo.ops.NamedValue;
import app.repo.ops.PathPair;
import app.repo.ops.ProxySettings;
import app.repo.ops.SvnUrl;
import app.soldevel.StringPair;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public class NoAuthProvider implements ProxySettings {

    public String getUserName(SvnUrl url) {
        return null;
    }

    /**
     * Both timeout and port are reported as 0 for every URL; how 0 is read is up to the caller.
     */
    public int getTimeout(SvnUrl url) {
        return 0;
    }

    public String getHost(SvnUrl url) {
        return null;
    }

    public int getPort(SvnUrl url) {
        return 0;
    }

    /**
     * Error reports are dropped, because nothing is stored that could be invalidated.
     */
    public void acknowledge(SvnUrl url, String error) {

    }

    public String getPassword(SvnUrl url) {
        return null;
    }

    public String getPassphrase(SvnUrl url) {
        return null;
    }

    public void setUserName(SvnUrl url, String userName) {

    }

    public NamedItem getCredentials(SvnUrl url, String realm, boolean retry) {
        return null;
    }

    public void setCredentials(SvnUrl url, String realm, NamedItem credentials, String message) {

    }

    public StringPair getSshKey(SvnUrl svnUrl, String realm, boolean retry) {
        return null;
    }

    public void setSshKey(SvnUrl svnUrl, String realm, StringPair sshKey, String message) {

    }

    /**
     * Every certificate chain is rejected, whatever the URL, realm or message.
     */
    public boolean verifyCertificate(SvnUrl url, String realm, X509Certificate[] certificates, String message) {
        return false;
    }

    public PathPair getAuthentication(SvnUrl url, String realm, boolean retry) {
        return null;
    }

    public void setAuthentication(SvnUrl url, String realm, PathPair authentication, String message) {

    }

    public void setRemoteLocation(SvnUrl url, String realm, SvnUrl location) {

    }

    public NamedValue getSessionOptions(SvnUrl svnUrl, boolean create) {
        // A fresh object is returned on each call instead of null, so callers always get something
        // to read from.
        return new NamedValue(null);
    }

    public void setSessionOptions(SvnUrl svnUrl, NamedValue namedValue, String message) {

    }

    public ISVNTunnelProvider getTunnelProvider() {
        return null;
    }

}
