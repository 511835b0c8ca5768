/*
 * Callback interface the SVN code queries per URL for user names, passwords, passphrases, SSH
 * keys, certificate checks, proxy host and port, timeouts and session options. Most getters have a
 * setter or acknowledge counterpart that receives what was used, together with an error text.
 * DEFAULT supplies a NoAuthProvider.
 */
package app.repo.ops;

import app.soldevel.StringPair;
import org.tmatesoft.translator.sync.NoAuthProvider;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public interface ProxySettings {
	String getUserName(SvnUrl url);
	int getTimeout(SvnUrl url);

	/**
	 * The proxy to reach the URL through; null for none.
	 */
	String getHost(SvnUrl url);

	int getPort(SvnUrl url);

	/**
	 * Told whether the proxy was accepted: a null error text means it was.
	 */
	void acknowledge(SvnUrl url, String error);
	String getPassword(SvnUrl url);
	String getPassphrase(SvnUrl url);
	void setUserName(SvnUrl url, String userName);
	NamedItem getCredentials(SvnUrl url, String realm, boolean previousFailed);
	void setCredentials(SvnUrl url, String realm,
			NamedItem credentials, String error);
	StringPair getSshKey(SvnUrl url, String userName,
			boolean previousAuthenticationFailed);
	void setSshKey(SvnUrl url, String userName, StringPair ip,
				   String errorMessage);
	boolean verifyCertificate(SvnUrl url, String realm,
			X509Certificate[] chain, String perm);
	PathPair getAuthentication(SvnUrl url, String realm,
			boolean authMayBeStored);
	void setAuthentication(SvnUrl url, String realm, PathPair t,
			String errorMessage);
	void setRemoteLocation(SvnUrl oldUrl, String newUrl, SvnUrl url);
	NamedValue getSessionOptions(SvnUrl url, boolean parameter);
	void setSessionOptions(SvnUrl url, NamedValue sessionOptions, String phase);
	ISVNTunnelProvider getTunnelProvider();

	/**
	 * Interface fields are implicitly public static final, so DEFAULT is one shared instance
	 * created when the interface is initialized.
	 */
	ProxySettings DEFAULT = new NoAuthProvider();
}
