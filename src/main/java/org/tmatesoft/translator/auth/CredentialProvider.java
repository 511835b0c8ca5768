/*
 * Looks up an SSL client certificate file and its password by realm.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

public interface CredentialProvider {
	File getCertFile(String realm);
	String getCertPassword(String realm);
}
