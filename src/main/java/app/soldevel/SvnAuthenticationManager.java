/*
 * Answers SVNKit's credential requests for repository connections by asking the shared
 * ProxySettings, and reports each credential's outcome back to those settings. fetchAuthentication
 * serves both first and retry requests: it chooses the credential by kind, keeps it per URL in one
 * of four maps, and wraps it in the matching SVNKit authentication object.
 * acknowledgeAuthentication must follow a fetch for the same URL and kind, because it reads the
 * kept credential back. After an accepted simple or username login, the repository root may be
 * looked up once and recorded in a static cache shared by all instances.
 */
package app.soldevel;

import app.repo.ops.LabeledFile;
import app.repo.ops.NamedItem;
import app.repo.ops.NamedValue;
import app.repo.ops.PathPair;
import app.repo.ops.ProxySettings;
import app.repo.ops.SshAgentCredential;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

class SvnAuthenticationManager implements ISVNAuthenticationManager {

	/**
	 * Shared by every instance; maps each looked-up location to its repository root. It is read
	 * and written only inside synchronized(repositoryRoots).
	 */
	private static final Map repositoryRoots= new HashMap();

	private final ProxySettings settings;

	/**
	 * When false, registerRepositoryRoot returns at once. The nested manager used for root lookup
	 * is built with false so its own logins start no further lookup.
	 */
	private final boolean cacheRoots;

	/**
	 * This and the next three maps hold the last credential handed out per URL for one kind, so
	 * the acknowledgement can report that same object to the settings.
	 */
	private final Map sshCredentials;

	private final Map simpleCredentials;

	private final Map passphraseCredentials;

	private final Map usernameCredentials;

	public SvnAuthenticationManager(final ProxySettings settings, final boolean cacheRoots) {
		this.settings= settings;
		this.cacheRoots= cacheRoots;
		this.sshCredentials= new HashMap();
		this.simpleCredentials= new HashMap();
		this.passphraseCredentials= new HashMap();
		this.usernameCredentials= new HashMap();
	}

	/**
	 * Sends the outcome to the settings setter for the kind. An unknown kind raises InternalError,
	 * and a URL with no kept credential fails requireNonNull.
	 */
	public void acknowledgeAuthentication(final boolean acknowledge, final String kind, final String realm, final SVNErrorMessage errorMessage, final SVNAuthentication authentication) throws SVNException {
		Check.getLogger().info("Acknowledging '" + kind + "' authentication for " + realm + ": " + acknowledge);

		final SVNURL location= authentication.getURL();
		Check.requireNonNull(location);
		final SvnUrl url= SvnUrl.wrap(location);

		if ("svn.ssh".equals(kind)) {
			final NamedItem credential= (NamedItem) this.sshCredentials.get(url);
			Check.requireNonNull(credential);

			// On success null is passed, so errorMessage is read only when the login was rejected.
			settings.setCredentials(url, realm, credential, (acknowledge ? null : errorMessage.getMessage()));

		} else if ("svn.simple".equals(kind)) {
			final StringPair credential= (StringPair) this.simpleCredentials.get(url);
			Check.requireNonNull(credential);

			settings.setSshKey(url, realm, credential, (acknowledge ? null : errorMessage.getMessage()));

			// Only logins for the simple and username kinds lead to a root lookup, and only when
			// they were accepted.
			registerRepositoryRoot(location, realm, acknowledge);

		} else if ("svn.username".equals(kind)) {

			final NamedValue credential= (NamedValue) this.usernameCredentials.get(url);
			Check.requireNonNull(credential);

			settings.setSessionOptions(url, credential, (acknowledge ? null : errorMessage.getMessage()));

			registerRepositoryRoot(location, realm, acknowledge);

		} else if ("svn.ssl.client-passphrase".equals(kind)) {
			final PathPair credential= (PathPair) this.passphraseCredentials.get(url);
			Check.requireNonNull(credential);

			settings.setAuthentication(url, realm, credential, (acknowledge ? null : errorMessage.getMessage()));

		} else {
			throw new InternalError();
		}
	}

	public void acknowledgeTrustManager(final TrustManager trustManager) {
		Check.getLogger().info("Acknowledge trust-manager " + trustManager);
	}

	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 milliseconds. getReadTimeout returns the same value.
	 */
	public int getConnectTimeout(final SVNRepository repository) {
		return 60 * 60 * 1000;
	}

	/**
	 * Passes first=true so the settings hand out the initial credential; getNextAuthentication
	 * passes false for a retry after a rejection.
	 */
	public SVNAuthentication getFirstAuthentication(final String kind, final String realm, final SVNURL location) throws SVNCancelException {
		Check.getLogger().info("Requesting first '" + kind + "' authentication for " + location + " (" + realm + ")");

		final SVNAuthentication authentication= fetchAuthentication(kind, realm, location, true);
		Check.getLogger().info(" ... authentication is: " + describeAuthentication(authentication));

		return authentication;
	}

	public int getReadTimeout(final SVNRepository repository) {
		return 60 * 60 * 1000;
	}

	/**
	 * A new adapter bound to this URL is created on every request.
	 */
	public ISVNProxyManager getProxyManager(final SVNURL location) {
		Check.getLogger().info("Requesting proxy-manager for " + location);
		return new ProxyConfigAdapter(settings, SvnUrl.wrap(location));
	}

	public SVNAuthentication getNextAuthentication(final String kind, final String realm, final SVNURL location) throws SVNCancelException {
		Check.getLogger().info("Requesting next '" + kind + "' authentication for " + location + " (" + realm + ")");

		final SVNAuthentication authentication= fetchAuthentication(kind, realm, location, false);
		Check.getLogger().info(" ... authentication is: " + describeAuthentication(authentication));

		return authentication;
	}

	/**
	 * Certificate decisions are delegated to a new CertificateTrustManager sharing the same
	 * settings.
	 */
	public TrustManager getTrustManager(final SVNURL location) {
		Check.getLogger().info("Requesting trust-manager for " + location);
		return new CertificateTrustManager(SvnUrl.wrap(location), settings);
	}

	public boolean isAuthenticationForced() {
		return false;
	}

	/**
	 * The provider is ignored; every credential comes from the settings.
	 */
	public void setAuthenticationProvider(final ISVNAuthenticationProvider provider) {}

	/**
	 * Every branch either returns an authentication, throws SVNCancelException when the settings
	 * have nothing to offer, or throws InternalError for an unhandled kind or credential type.
	 */
	private SVNAuthentication fetchAuthentication(final String kind, final String realm, final SVNURL location, final boolean first) throws SVNCancelException {
		final SVNAuthentication authentication;

		final SvnUrl url= SvnUrl.wrap(location);
		if ("svn.ssh".equals(kind)) {
			final NamedItem credential= settings.getCredentials(url, realm, first);
			// Returning null here would leave SVNKit without a credential, so the request is
			// cancelled instead.
			if (credential == null)
				throw new SVNCancelException();

			// Stored before the authentication is built, overwriting any earlier credential for
			// this URL, so the later acknowledgement finds the one actually tried.
			this.sshCredentials.put(url, credential);

			// A SshAgentCredential supplies a password. A LabeledFile supplies a key file, with
			// its label passed as the passphrase. The port is taken from the URL.
			if (credential instanceof SshAgentCredential) {
				authentication= new SVNSSHAuthentication(credential.getName(), ((SshAgentCredential)credential).getPassword(), location.getPort(), false, location, false);

			} else if (credential instanceof LabeledFile) {
				authentication= new SVNSSHAuthentication(credential.getName(), ((LabeledFile)credential).getFile(), ((LabeledFile)credential).getLabel(), location.getPort(), false, location, false);

			} else {
				throw new InternalError();
			}

		} else if ("svn.simple".equals(kind)) {
			final StringPair credential= settings.getSshKey(url, realm, first);
			if (credential == null)
				throw new SVNCancelException();

			this.simpleCredentials.put(url, credential);
			authentication= new SVNPasswordAuthentication(credential.getFirst(), credential.getSecond(), false, location, false);

		} else if ("svn.username".equals(kind)) {
			final NamedValue sessionOptions= settings.getSessionOptions(url, first);
			if (sessionOptions == null)
				throw new SVNCancelException();

			this.usernameCredentials.put(url, sessionOptions);
			// The user name comes from the option's value.
			authentication= new SVNUserNameAuthentication(sessionOptions.getValue(), false, location, false);

		} else if ("svn.ssl.client-passphrase".equals(kind)) {
			final PathPair credential= settings.getAuthentication(url, realm, first);
			if (credential == null)
				throw new SVNCancelException();

			this.passphraseCredentials.put(url, credential);

			authentication= new SVNSSLAuthentication(credential.getFile(), credential.getName(), false, location, false);

		} else {
			throw new InternalError();
		}

		return authentication;
	}

	/**
	 * Records the repository root of a location at most once across all instances. It skips
	 * rejected logins and managers built without root caching.
	 */
	private void registerRepositoryRoot(final SVNURL location, final String realm, final boolean ack) throws SVNException {
		if (!ack || !this.cacheRoots)
			return;

		SVNURL root= null;
		// The coverage check, the lookup and the insertion run under one lock, so two threads
		// cannot both register the same location.
		synchronized(repositoryRoots) {
			for (final Iterator entries= repositoryRoots.values().iterator(); entries.hasNext();) {
				final SVNURL candidate= (SVNURL) entries.next();

				final String relPath= SVNURLUtil.getRelativeURL(candidate, location, true);
				// A location equal to a known root, or reachable from one through a non-empty
				// relative path, counts as already registered.
				if ((relPath.length() > 0) || candidate.equals(location)) {
					// already covered by a known repository root
					return;
				}
			}

			root= lookupRepositoryRoot(location);
			repositoryRoots.put(location, root);
		}

		// Runs outside the lock because it only passes the result on to the settings.
		forceRepositoryRoot(location, root, realm);
	}

	/**
	 * Opens a separate session whose manager has root caching switched off, so its logins cannot
	 * re-enter this lookup. The session is closed even if the root query throws.
	 */
	private SVNURL lookupRepositoryRoot(final SVNURL location) throws SVNException {
		final SVNRepository repository= SVNRepositoryFactory.create(location);
		try {
			repository.setAuthenticationManager(new SvnAuthenticationManager(this.settings, false));
			return repository.getRepositoryRoot(true);
		} finally {
			repository.closeSession();
		}
	}

	private void forceRepositoryRoot(final SVNURL location, final SVNURL root, final String realm) {
		final SvnUrl url= SvnUrl.wrap(location);

		final SvnUrl repoRoot= SvnUrl.wrap(root);

		settings.setRemoteLocation(url, realm, repoRoot);
	}

	/**
	 * Builds a one-line description for logging in which secrets appear only as <set> or <unset>.
	 * A null, empty or whitespace-only password counts as unset. A key or certificate file counts
	 * as set only if it exists as a regular file.
	 */
	private static String describeAuthentication(final SVNAuthentication authentication) {
		if (authentication == null)
			return "NULL";

		final StringBuilder out= new StringBuilder();
		out.append("kind=" + authentication.getKind());
		out.append(";");
		out.append("url=" + authentication.getURL());
		out.append(";");
		out.append("user=" + authentication.getUserName());

		if (authentication instanceof SVNPasswordAuthentication) {
			final SVNPasswordAuthentication credential= (SVNPasswordAuthentication) authentication;
			out.append(";");
			final String password= credential.getPassword();
			out.append("password=" + (password != null && password.trim().length() > 0 ? "<set>" : "<unset>"));

		} else if (authentication instanceof SVNSSHAuthentication) {
			final SVNSSHAuthentication credential= (SVNSSHAuthentication) authentication;

			final int port= credential.getPortNumber();
			out.append(";");
			out.append("port=" + port);

			final String password= credential.getPassword();
			out.append(";");
			out.append("password=" + (password != null && password.trim().length() > 0 ? "<set>" : "<unset>"));

			final String passphrase= credential.getPassphrase();
			out.append(";");
			out.append("passphrase=" + (passphrase != null && passphrase.trim().length() > 0 ? "<set>" : "<unset>"));

			final File credentialFileFile= credential.getPrivateKeyFile();
			out.append(";");
			out.append("privateKeyFile=" + (credentialFileFile != null && credentialFileFile.isFile() ? "<set>" : "<unset>"));

		} else if (authentication instanceof SVNSSLAuthentication) {
			final SVNSSLAuthentication credential= (SVNSSLAuthentication) authentication;

			final String sslKind= credential.getSSLKind();
			out.append(";");
			out.append("sslKind=" + sslKind);

			final String alias= credential.getAlias();
			out.append(";");
			out.append("sslKind=" + alias);

			final String password= credential.getPassword();
			out.append(";");
			out.append("password=" + (password != null && password.trim().length() > 0 ? "<set>" : "<unset>"));

			final File certificateFile= credential.getCertificateFile();
			out.append(";");
			out.append("certificateFile=" + (certificateFile != null && certificateFile.isFile() ? "<set>" : "<unset>"));
		}

		return out.toString();
	}

}
