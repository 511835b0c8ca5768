/*
 * Gives credentials from a primary manager and, when the primary has none, from an optional
 * fallback. The field current remembers which manager answered last, and acknowledgements go to
 * it. getFirstAuthentication always starts again at the primary and must come before
 * getNextAuthentication, which continues on current and moves to the fallback's first credential
 * once current has no more. Proxy settings come only from the fallback, and trust managers come
 * from the primary first. Timeouts are given in seconds at construction, and system properties can
 * override them.
 */
package org.tmatesoft.translator.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.ProductInfo;

public class FailoverAuthManager implements ISVNAuthenticationManager {

	public static final int DEFAULT_READ_TIMEOUT = 60 * 1000;
	public static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
	
	/**
	 * The property names start with the product name from ProductInfo.
	 */
	private static final String READ_TIMEOUT_PROPERTY = String.format("%s.svn.readTimeout", ProductInfo.getInstance().getName()); 
	private static final String CONNECT_TIMEOUT_PROPERTY = String.format("%s.svn.connectTimeout", ProductInfo.getInstance().getName()); 
	
	private final ISVNAuthenticationManager fallback;
	private final ISVNAuthenticationManager primary;
	/**
	 * Null until the first getFirstAuthentication; getNextAuthentication calls through it without
	 * checking.
	 */
	private ISVNAuthenticationManager current;
	private final long connectTimeout;
	private final long readTimeout;

	public FailoverAuthManager(ISVNAuthenticationManager primary, ISVNAuthenticationManager fallback, long connectTimeout, long readTimeout) {
		this.primary = primary;
		this.fallback = fallback;

		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Does nothing, so a provider set here reaches neither wrapped manager.
	 */
	public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
	}
	
	public ISVNProxyManager getProxyManager(SVNURL url)	throws SVNException {
		return this.fallback != null ? this.fallback.getProxyManager(url) : null;
	}
	
	public TrustManager getTrustManager(SVNURL url) throws SVNException {
		TrustManager tm = this.primary.getTrustManager(url);
		if (tm == null && this.fallback != null) {
			tm = this.fallback.getTrustManager(url);
		}
		return tm;
	}

	public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException 
	{		
		this.current = this.primary;
		SVNAuthentication a = tryFirst(this.primary, kind, realm, url);
		// current switches to the fallback even when the fallback also yields null; in that case
		// the exception below ends the attempt.
		if (a == null && this.fallback != null) {
			a = tryFirst(this.fallback, kind, realm, url);
			this.current = this.fallback;
		}
		if (a == null) {
			throw new SVNAuthenticationException(SVNErrorMessage.create(
							SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
							"No credentinals found."));
		}
		return a;
	}
	
	public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url)
			throws SVNException {
		SVNAuthentication a = tryNext(this.current, kind, realm, url);
		
		// The fallback is restarted at its first credential only once; after that switch, running
		// out ends in the exception below.
		if (a == null && this.fallback != null && this.current != this.fallback) {
			this.current = this.fallback;
			// Called directly, so an authentication or cancel exception from the fallback
			// propagates instead of becoming null.
			a = this.fallback.getFirstAuthentication(kind, realm, url);
		}
		
		if (a == null) {
			throw new SVNAuthenticationException(SVNErrorMessage.create(
							SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
							"No matching credentinals found."));
		}
		return a;
	}

	/**
	 * Turns an authentication or cancel exception into null; other SVNExceptions propagate.
	 */
	private SVNAuthentication tryNext(ISVNAuthenticationManager m, String kind, String realm, SVNURL url)
			throws SVNException {
		try {
			SVNAuthentication a = m.getNextAuthentication(kind, realm, url);
			return a;
		} catch (SVNAuthenticationException e) {
			return null;
		} catch (SVNCancelException e) {
			return null;
		}
	}
	
	private SVNAuthentication tryFirst(ISVNAuthenticationManager m, String kind, String realm, SVNURL url) throws SVNException {
		try {
			SVNAuthentication a = m.getFirstAuthentication(kind, realm, url);
			return a;
		} catch (SVNAuthenticationException e) {
			return null;
		} catch (SVNCancelException e) {
			return null;
		}
	}

	public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
		if (this.current != null) {
			this.current.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
		}
	}

	public void acknowledgeTrustManager(TrustManager tm) {
		if (this.current != null) {
			this.current.acknowledgeTrustManager(tm);
		}
	}

	public boolean isAuthenticationForced() {
		return false;
	}
	
	public int getReadTimeout(SVNRepository repository) {
		// A constructor value of 60 gives 60000 ms, unless the system property holds a
		// non-negative integer, which is then used as is; a property that is negative or not a
		// number falls back to the computed value.
		return getIntProperty(READ_TIMEOUT_PROPERTY, (int)this.readTimeout * 1000);
	}
	
	public int getConnectTimeout(SVNRepository repository) {
		return getIntProperty(CONNECT_TIMEOUT_PROPERTY, (int)this.connectTimeout * 1000);
	}
	
	private static int getIntProperty(String propName, int defaultValue) {
		String s = System.getProperty(propName);
		s = s == null ? Integer.toString(defaultValue) : s;
		
		int i;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			i = -1;
		}
		return i < 0 ? defaultValue : i;
	}
	
}
