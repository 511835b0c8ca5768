/*
 * Reads and writes one set of authentication options through the repository inherited from
 * AbstractSettings: user name, password, SSH key, SSL client certificate, passwords file and
 * Subversion configuration directory. Every accessor first passes its key through resolveOption
 * and never uses the key directly. Passwords and passphrases are stored as strings and turned into
 * char arrays on read. The configuration directory option may hold a marker that switches the
 * result to the platform default directory.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class AuthenticationSettings extends AbstractSettings {

  /**
   * All keys are built on DUMMY_SECTION with no section name, and accessors reach the repository
   * only through resolveOption(key).
   */
  private static final SettingKey USER_NAME = SettingKey.ofKey(DUMMY_SECTION, "userName");
  private static final SettingKey PASSWORD  = SettingKey.ofKey(DUMMY_SECTION, "password");
  private static final SettingKey SSH_KEY_FILE = SettingKey.ofKey(DUMMY_SECTION, "sshKeyFile");
  private static final SettingKey SSH_KEY_PASSPHRASE = SettingKey.ofKey(DUMMY_SECTION, "sshKeyPassphrase");
  private static final SettingKey SSL_CLIENT_CERT_FILE = SettingKey.ofKey(DUMMY_SECTION, "sslClientCertFile");
  private static final SettingKey SSL_CLIENT_CERT_PASSPHRASE = SettingKey.ofKey(DUMMY_SECTION, "sslClientCertPassphrase");
  private static final SettingKey PASSWORDS  = SettingKey.ofKey(DUMMY_SECTION, "passwords");
  private static final SettingKey SUBVERSION_CONFIGURATION_DIRECTORY = SettingKey.ofKey(DUMMY_SECTION, "subversionConfigurationDirectory");
  private static final SettingKey USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY = SettingKey.ofKey(DUMMY_SECTION, "useDefaultSubversionConfigurationDirectory");

  /**
   * When this exact string is the stored value of subversionConfigurationDirectory,
   * getSubversionConfigurationDirectory returns SVNWCUtil's default directory instead of a file.
   */
  public static final String DEFAULT_MARKER = "@default@";

  public AuthenticationSettings(ConfigFile configFile, SectionKey group, SectionKey section, String name) {
    super(configFile, group, section, name);
  }

  public String getUserName() {
    return getRepository().getString(resolveOption(USER_NAME));
  }

  public char[] getPassword() {
    return toPasswordChars(getRepository().getString(resolveOption(PASSWORD)));
  }

  /**
   * Keeps null as null, so an absent password or passphrase reads as null and not as an empty
   * array.
   */
  private char[] toPasswordChars(String value) {
    if(value != null) {
      return value.toCharArray();
    } else {
      return null;
    }
  }

  public void setUserName(String userName) {
    getRepository().setString(resolveOption(USER_NAME), userName);
  }

  /**
   * The password must be non-null, because new String(char[]) throws NullPointerException on null.
   */
  public void setPassword(char[] password) {
    getRepository().setString(resolveOption(PASSWORD), new String(password));
  }

  public void setPasswordsFile(File passwordsFile) {
    getRepository().setFile(resolveOption(PASSWORDS), passwordsFile);
  }

  public void setSubversionConfigurationDirectory(File directory) {
    getRepository().setFile(resolveOption(SUBVERSION_CONFIGURATION_DIRECTORY), directory);
  }

  public File getSshKeyFile() {
    return getRepository().getFile(resolveOption(SSH_KEY_FILE));
  }

  public char[] getSshKeyPassphrase() {
    return toPasswordChars(getRepository().getString(resolveOption(SSH_KEY_PASSPHRASE)));
  }

  public File getSslClientCertFile() {
    return getRepository().getFile(resolveOption(SSL_CLIENT_CERT_FILE));
  }

  public char[] getSslClientCertPassphrase() {
    return toPasswordChars(getRepository().getString(resolveOption(SSL_CLIENT_CERT_PASSPHRASE)));
  }

  public File getPasswordsFile() {
    return getRepository().getFile(resolveOption(PASSWORDS));
  }

  public File getSubversionConfigurationDirectory() {

     // the marker value selects Subversion's default configuration directory
     if (DEFAULT_MARKER.equals(getRepository().getStringOrDefault(resolveOption(SUBVERSION_CONFIGURATION_DIRECTORY), (String)null))) {
        return SVNWCUtil.getDefaultConfigurationDirectory();
     }

     return getRepository().getFile(resolveOption(SUBVERSION_CONFIGURATION_DIRECTORY));
  }

  public boolean isUseDefaultSubversionConfigurationDirectory() {
    // An absent option reads as false.
    return getRepository().getBoolean(resolveOption(USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY), false);
  }

  /**
   * The flag passed as trust is stored under useDefaultSubversionConfigurationDirectory.
   */
  public void setUseDefaultSubversionConfigurationDirectory(boolean trust) {
    getRepository().setBoolean(resolveOption(USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY), trust);
  }
}
