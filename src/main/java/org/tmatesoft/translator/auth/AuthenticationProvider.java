/*
 * Turns the configured credential sets into SVNKit authentication objects and wraps them in a
 * FailoverAuthManager. The primary manager is a fixed list of those objects; the fallback is the
 * default SVNKit manager when a configuration directory is known. create gathers credentials
 * through buildCredentials, which may read a passwords file with readConfigFile and its skip
 * helpers, and the constructor then builds a first manager with no preferred name. updateRealm
 * rebuilds the manager when its argument changes, and getAuthenticationManager returns whichever
 * manager was built last. Each build copies the shared credentials list, so reordering never
 * changes it.
 */
package org.tmatesoft.translator.auth;

import org.apache.commons.lang.ObjectUtils;
import app.soldevel.IoUtils;
import app.repo.ops.SvnUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.SettingsSnapshot;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Collects the configured Subversion credentials and builds authentication
 * managers that prefer the credentials of a given user name.
 */
public class AuthenticationProvider {
	/**
	 * Last value accepted by updateRealm, null until then; when building the manager it is used as
	 * the preferred user name.
	 */
	private String realm;
	private ISVNAuthenticationManager authManager;
	/**
	 * Raw list of SVNAuthentication objects filled by create; each build copies it instead of
	 * reordering it.
	 */
	private List credentials;
	/**
	 * Null when no location named a configuration directory, and then the failover manager has no
	 * fallback.
	 */
	private final File configDir;
	/**
	 * Passed on to FailoverAuthManager, which multiplies it by 1000 to get milliseconds.
	 */
	private final long connectTimeout;
	private final long readTimeout;
	
	private final AuthenticationSettings settings;
	
	/**
	 * Builds credentials from every configured location, in location order. The first location
	 * with a Subversion configuration directory, or with the default Subversion directory enabled, fixes the
	 * configuration directory; later locations cannot replace it.
	 */
	public static AuthenticationProvider create(RepositoryConfig config, AuthenticationSettings settings) throws TranslatorException {
		// Raw list shared by all locations; buildCredentials appends to it and returns the same
		// list.
		List l = new ArrayList();
		File configDir = null;
		for (SettingsSnapshot s : (List<SettingsSnapshot>) config.getCredentials()) {
			l = buildCredentials(l, config.getAhMapping(), s);			
			if (configDir == null) {
				if (s.getSubversionConfigurationDirectory() != null) {
					configDir = s.getSubversionConfigurationDirectory();
				} else if (s.isUseDefaultSubversionConfigurationDirectory()) {
					configDir = SVNWCUtil.getDefaultConfigurationDirectory();
				}
			}
		}
		
		// Fails only when no credentials were gathered, the mapping URL is non-null and there is
		// no configuration directory; a configuration directory alone is enough.
		if (l.isEmpty() && (config.getAhMapping() != null && configDir == null)) {
			throw ConfigurationException.createFormatted("At least one Subversion credentials must be specified in configuration file.");
		}
		if (configDir != null) {
			ErrorLog.getInstance().logInfo("Using Subversion configuration and credentials cache at: " + configDir);
		}
		return new AuthenticationProvider(l, configDir, config.getStartRevision(), config.getEndRevision(), settings);		
	}
	
	/**
	 * Appends the credentials of one snapshot to the given list and returns that list; each
	 * credential carries the repository URL, or null when the URL cannot be parsed, which is
	 * logged rather than thrown.
	 */
	private static List buildCredentials(List credentials, SvnUrl url, SettingsSnapshot s) {
		SVNURL u;
		try {
			u = SVNURL.parseURIEncoded(url.toString());
		} catch (SVNException e1) {
			ErrorLog.getInstance().logException(e1);
			u = null;
		}
		// Each password is added twice, as a plain password credential and as an SSH password
		// credential; both use the realm as their user name, so both values are required.
		if (s.getPassword() != null && s.getRealm() != null) {
			credentials.add(new SVNPasswordAuthentication(s.getRealm(), new String(s.getPassword()), false, u, false));
			credentials.add(new SVNSSHAuthentication(s.getRealm(), new String(s.getPassword()), -1, false, u, false));
		}
		try {
			if (s.getPasswordsFile() != null) {
				// A missing file gives an empty map; each key is a user name and each value holds
				// the password characters.
				Map m = readConfigFile(s.getPasswordsFile());
				for (String k : (Set<String>) m.keySet()) {
					char[] password = (char[])m.get(k);
					if (password != null) {
						credentials.add(new SVNPasswordAuthentication(k, new String(password), false, u, false));
						credentials.add(new SVNSSHAuthentication(k, new String(password), -1, false, u, false));
					}
				}
			}
		} catch (TranslatorException ex) {
			ErrorLog.getInstance().logException(ex);
		}		
		if (s.getSshKeyFile() != null) {
			String passphrase = s.getSshKeyPassphrase() != null ? new String(s.getSshKeyPassphrase()) : null;
			// Key-file SSH credentials also take the snapshot's realm as their user name.
			credentials.add(new SVNSSHAuthentication(s.getRealm(), s.getSshKeyFile(), passphrase, -1, false, u, false));
		}
		if (s.getSslClientCertFile() != null) {
			String passphrase = s.getSslClientCertPassphrase() != null ? new String(s.getSslClientCertPassphrase()) : null;
			credentials.add(new SVNSSLAuthentication(s.getSslClientCertFile(), passphrase, false, u, false));
		}
		return credentials;		
	}
	
	private AuthenticationProvider(List credentials, File configDir, long connectTimeout, long readTimeout, AuthenticationSettings settings) {
		this.credentials = credentials;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.settings = settings;
		
		this.realm = null;
		this.configDir = configDir;		
		// Built with no preferred name so that a manager exists before updateRealm is ever called.
		this.authManager = createAuthenticationManager(null);
	}
	
	/**
	 * Rebuilds only when the value differs, null included, and returns true in that case so the
	 * caller knows a new manager is available.
	 */
	public boolean updateRealm(String realm) {
		if (ObjectUtils.equals(realm, this.realm)) {
			return false;
		}
		// The field must be set before the build, because createAuthenticationManager checks the
		// field, not its argument, when deciding on the user-name entry.
		this.realm = realm;
		this.authManager = createAuthenticationManager(realm);
		return true;
	}
	
	public boolean isAuthPromptDisabled() {
		return false;
	}
	
	public ISVNAuthenticationManager getAuthenticationManager() {
		return this.authManager;
	}
	
	private long getConnectTimeout() {
		return this.connectTimeout;
	}

	private long getReadTimeout() {
		return this.readTimeout;
	}
	
	/**
	 * Moves the credentials whose user name equals the given value to the front of a copy and puts
	 * a user-name-only credential for that value before them. The result becomes the primary of a
	 * FailoverAuthManager.
	 */
	private ISVNAuthenticationManager createAuthenticationManager(String realm) {
		SVNUserNameAuthentication userNameAuth = this.realm != null ? new SVNUserNameAuthentication(realm, false, null, false) : null;
		// The copy keeps the shared list in its original order for later rebuilds.
		List list = new ArrayList(credentials);
		if (realm != null) {
			sortByUserName(realm, list);
			// Inserted after sorting, so it stays at index 0.
			list.add(0, userNameAuth);
		}
		BasicAuthenticationManager basicAuthManager = new BasicAuthenticationManager((SVNAuthentication[])list.toArray(new SVNAuthentication[list.size()]));
		if (configDir != null) {
			DefaultSVNAuthenticationManager defaultManager = (DefaultSVNAuthenticationManager)SVNWCUtil.createDefaultAuthenticationManager(
					configDir, getSettings().getUsername(), getSettings().getPassword(), getSettings().getConfigDir(), getSettings().getFileName(), true);
			
			// Interactive mode stores credentials through FileAuthStorage with the password and
			// passphrase caches, and the same FileAuthStorage also acts as the authentication
			// provider. Otherwise NonInteractiveStorageOptions turns off store handling and SSL
			// passphrase prompts.
			if (!getSettings().isNonInteractive()) {
				FileAuthStorage fas = new FileAuthStorage();
				CachingAuthStoreHandler persistence = new CachingAuthStoreHandler(fas, getSettings().getPasswordCache(), getSettings().getPassphraseCache());
				
				defaultManager.setAuthenticationStorageOptions(new StorageOptions(persistence)); 
				defaultManager.setAuthenticationProvider(fas);
			} else {
				defaultManager.setAuthenticationStorageOptions(new NonInteractiveStorageOptions());
			}			
						
			// Replaces the manager's runtime storage only when the settings supply one.
			if (getSettings().getStorage() != null) {
				defaultManager.setRuntimeStorage(getSettings().getStorage());
			}
			return new FailoverAuthManager(basicAuthManager, defaultManager, getConnectTimeout(), getReadTimeout());			
		}
		// Without a configuration directory, the fixed list is the only source of credentials.
		return new FailoverAuthManager(basicAuthManager, null, getConnectTimeout(), getReadTimeout());
	}
	
	/**
	 * Swaps matching entries forward in place, scanning from the left for a non-match and from the
	 * right for a match. With user a, [b,a,c,a] swaps indexes 0 and 3, giving [a,a,c,b]; at index
	 * 2 no match lies to the right, so the method returns. Non-matching entries may change their
	 * relative order.
	 */
	private static void sortByUserName(String userName, List l) {
		int right = l.size() - 1;
		for (int i = 0; i < l.size(); i++) {
			String userName_i = ((SVNAuthentication)l.get(i)).getUserName();
			if (!ObjectUtils.equals(userName_i, userName)) {
				while (right > i) {
					String right_userName = ((SVNAuthentication)l.get(right)).getUserName();
					if (ObjectUtils.equals(right_userName, userName)) {
						break;
					}
					right--;
				}
				// right only moves left, so once it reaches i no match lies beyond it and the rest
				// needs no swapping.
				if (right == i) {
					return;
				}
				SVNAuthentication ai = (SVNAuthentication)l.get(i);
				l.set(i, l.get(right));
				l.set(right, ai);
			}
		}
	}

	/**
	 * Parses a UTF-8 file of "key value" lines into a map from key to value characters. Leading
	 * spaces and tabs are skipped, and lines starting with '#' or ';', empty lines and lines with
	 * a key but no value are ignored; a value ends at its first whitespace. Example: "alice
	 * secret" puts the key end at index 8, takes "alice  ", trims it to "alice" and maps it to
	 * "secret". A later duplicate key overwrites an earlier one.
	 */
	private static Map readConfigFile(File file) throws TranslatorException {
		InputStreamReader reader1 = null;
		BufferedReader reader2 = null;
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[1024];
		Map result = new HashMap();
		
		try {
			reader1 = new InputStreamReader(new FileInputStream(file), "UTF-8");
			reader2 = new BufferedReader(reader1);
			// The whole file is buffered first; parsing then works on indexes, and -1 from a
			// helper means the end of the data.
			while (true) {
				int read;
				read = reader2.read(chars);
				if (read < 0) {
					break;
				}
				buffer.append(chars, 0, read);
			}
			int i = 0;
			while (i >= 0) {
				// skip spaces
				i = skipSpaces(buffer, i);
				if (i < 0) {
					break;
				}
				// is comment? -> skip to next line
				char c = buffer.charAt(i);
				if (c == '#' || c == ';' || c == '\r' || c == '\n') {
					i = skipToNextLine(buffer, i);
					continue;
				}
				// read key, skip
				int j = skipBlanksToLineEnd(buffer, i);
				if (j < 0) {
					break;
				}
				if (buffer.charAt(j) == '\r' || buffer.charAt(j) == '\n') {
					i = skipToNextLine(buffer, j);
					continue;
				}
				
				// j is the first character of the value, so the substring keeps trailing blanks,
				// and trim removes them.
				String key = buffer.substring(i, j - 1);
				// read value, skip
				StringBuffer valueBuffer = new StringBuffer();
				for (i = j; i < buffer.length(); i++) {
					c = buffer.charAt(i);
					if (Character.isWhitespace(c)) {
						break;
					}
					valueBuffer.append(c);
				}
				char[] valueChars = new char[valueBuffer.length()];
				valueBuffer.getChars(0, valueBuffer.length(), valueChars, 0);
				result.put(key.trim(), valueChars);
				// goto next line
				i = skipToNextLine(buffer, i);
			}
		} catch (FileNotFoundException e) {
			return result;
		} catch (IOException e) {
			throw TranslatorException.createFromCause(e);
		} finally {
			IoUtils.closeQuietly(reader2);
			IoUtils.closeQuietly(reader1);
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the first character after the next run of line breaks, or -1 when the
	 * data ends first; any characters before the break are skipped too.
	 */
	private static int skipToNextLine(StringBuffer buffer, int i) {
		boolean skipped = false;
		for (; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == '\r' || c == '\n') {
				skipped = true;
			} else if (skipped) {
				break;
			}
		}
		return i < buffer.length() ? i : -1;
	}

	/**
	 * Returns the index of the first non-blank character after a run of spaces or tabs, or of a
	 * line break if one comes first, or -1 at the end of the data. Key characters are passed over
	 * while no blank has been seen.
	 */
	private static int skipBlanksToLineEnd(StringBuffer buffer, int i) {
		boolean skipped = false;
		for (; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == '\r' || c == '\n') {
				break;
			} else if (c == ' ' || c == '\t') {
				skipped = true;
			} else if (skipped) {
				break;
			}
		}
		return i < buffer.length() ? i : -1;
	}

	/**
	 * Returns the first index holding neither a space nor a tab, or -1 at the end of the data.
	 */
	private static int skipSpaces(StringBuffer buffer, int i) {
		for (; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c != ' ' && c != '\t') {
				break;
			}
		}
		return i < buffer.length() ? i : -1;
	}
	
	private AuthenticationSettings getSettings() {
		return this.settings;
	}
	
}
