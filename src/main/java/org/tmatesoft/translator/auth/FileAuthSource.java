/*
 * Serves fixed credentials read from a text file in which each line holds a name and a password
 * separated by the first space. getAuthenticationManager looks the realm up among those entries.
 * On a match it builds a manager with password, SSH, user-name and SSL certificate credentials,
 * taking the certificate and its passphrase from the optional CredentialProvider. The realm
 * reported for any repository is the configured default.
 */
package org.tmatesoft.translator.auth;

import app.soldevel.IoUtils;
import app.repo.ops.SvnUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.translator.util.TranslatorException;

public class FileAuthSource implements AuthSource {
	
	private final List entries;
	private final String defaultRealm;
	private final CredentialProvider locator;

	/**
	 * Reads the file only once, so later changes to it are not seen.
	 */
	public static FileAuthSource create(File file, String defaultRealm, CredentialProvider certLocator) throws TranslatorException {
		return new FileAuthSource(readEntries(file), defaultRealm, certLocator);
	}

	public FileAuthSource(List entries, String defaultRealm, CredentialProvider certLocator) {
		this.entries = entries;
		this.defaultRealm = defaultRealm;
		this.locator = certLocator;
	}
	
	/**
	 * Returns null for a null realm, for a realm with no entry and for an entry without a
	 * password.
	 */
	public ISVNAuthenticationManager getAuthenticationManager(String realm) {
		if (realm == null) {
			return null;
		}
		String password = lookupEntry(realm);
		if (password == null) {
			return null;
		}
		return buildAuthManager(realm, password, locateCertFile(realm), getPassphrase(realm));
	}
		
	public String getRealm(SvnUrl repositoryUrl) {
		return this.defaultRealm;
	}
	
	private String lookupEntry(String realm) {
		for (Iterator i = entries.iterator(); i.hasNext();) {
			StringPair e = (StringPair)i.next();
			// When names repeat, the first matching entry wins.
			if (e.first.equals(realm)) {
				return e.second;
			}
		}
		return null;
	}
	
	private File locateCertFile(String realm) {
		if (locator == null) {
			return null;
		}
		return locator.getCertFile(realm);
	}
	
	private String getPassphrase(String realm) {
		if (locator == null) {
			return null;
		}
		return locator.getCertPassword(realm);
	}
	
	private static List readEntries(File file) throws TranslatorException {
		FileReader fr = null;
		BufferedReader br = null;
		
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			List result = new ArrayList();
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				// "alice my pass" splits into "alice" and "my pass", so a password may contain
				// spaces; a line without a space gets a null password.
				String[] pair = line.split(" ", 2);
				String key = pair.length < 1 ? null : pair[0];
				String value = pair.length < 2 ? null : pair[1];
				result.add(new StringPair(key, value));
			}
			return result;
		} catch (FileNotFoundException e) {
			// A missing file yields no entries rather than an error.
			return new ArrayList();
		} catch (IOException e) {
			throw TranslatorException.createFromCause(e);
		} finally {
			IoUtils.closeQuietly(br);
			IoUtils.closeQuietly(fr);
		}		
	}
	
	/**
	 * The realm value is the user name of every credential, and the SSL entry is added even when
	 * certFile is null.
	 */
	private BasicAuthenticationManager buildAuthManager(String userName, String password, File certFile, String passphrase) {
		SVNAuthentication a1 = new SVNPasswordAuthentication(userName, password, false, null, false); 
		SVNAuthentication a2 = new SVNSSHAuthentication(userName, password, -1, false, null, false);
		SVNAuthentication a3 = new SVNUserNameAuthentication(userName, false, null, false);
		SVNAuthentication a4 = new SVNSSLAuthentication(certFile, passphrase, false, null, false);
		return new BasicAuthenticationManager(new SVNAuthentication[]{ a1, a2, a3, a4});		
	}
}
