package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Credential settings whose keys are resolved against the section given to the constructor before
 * each read or write.
 */
public class AuthenticationSettings extends AbstractSettings {

  private static final SettingKey USER_NAME = SettingKey.ofKey(AuthenticationSettings.SECTION, "userName");
  private static final SettingKey PASSWORD  = SettingKey.ofKey(AuthenticationSettings.SECTION, "password");
  private static final SettingKey SSH_KEY_FILE = SettingKey.ofKey(AuthenticationSettings.SECTION, "sshKeyFile");
  private static final SettingKey SSH_KEY_PASSPHRASE = SettingKey.ofKey(AuthenticationSettings.SECTION, "sshKeyPassphrase");
  private static final SettingKey SSL_CLIENT_CERT_FILE = SettingKey.ofKey(AuthenticationSettings.SECTION, "sslClientCertFile");
  private static final SettingKey SSL_CLIENT_CERT_PASSPHRASE = SettingKey.ofKey(AuthenticationSettings.SECTION, "sslClientCertPassphrase");
  private static final SettingKey PASSWORDS  = SettingKey.ofKey(AuthenticationSettings.SECTION, "passwords");
  private static final SettingKey SUBVERSION_CONFIGURATION_DIRECTORY = SettingKey.ofKey(AuthenticationSettings.SECTION, "subversionConfigurationDirectory");
  private static final SettingKey USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY = SettingKey.ofKey(AuthenticationSettings.SECTION, "useDefaultSubversionConfigurationDirectory");

  /**
   * Written as the configuration directory value to select the Subversion default directory
   * instead of a path.
   */
  public static final String DEFAULT_MARKER = "@default@";

  public AuthenticationSettings(ConfigFile configFile, SectionKey group, SectionKey section, String name) {
    super(configFile, group, section, name);
  }

  public String getUserName() {
    return getConfigFile().getString(resolve(USER_NAME));
  }

  public char[] getPassword() {
    // An unset password comes back as null rather than as an empty array.
    return toPasswordChars(getConfigFile().getString(resolve(PASSWORD)));
  }

  private char[] toPasswordChars(String value) {
    if(value != null) {
      return value.toCharArray();
    } else {
      return null;
    }
  }

  public void setUserName(String userName) {
    getConfigFile().setString(resolve(USER_NAME), userName);
  }

  public void setPassword(char[] password) {
    // The array is copied into a String before storing, so clearing it afterwards does not remove
    // the stored value.
    getConfigFile().setString(resolve(PASSWORD), new String(password));
  }

  public void setPasswordsFile(File passwordsFile) {
    getConfigFile().setFile(resolve(PASSWORDS), passwordsFile);
  }

  public void setSubversionConfigurationDirectory(File directory) {
    getConfigFile().setFile(resolve(SUBVERSION_CONFIGURATION_DIRECTORY), directory);
  }

  public File getSshKeyFile() {
    return getConfigFile().getFile(resolve(SSH_KEY_FILE));
  }

  public char[] getSshKeyPassphrase() {
    return toPasswordChars(getConfigFile().getString(resolve(SSH_KEY_PASSPHRASE)));
  }

  public File getSslClientCertFile() {
    return getConfigFile().getFile(resolve(SSL_CLIENT_CERT_FILE));
  }

  public char[] getSslClientCertPassphrase() {
    return toPasswordChars(getConfigFile().getString(resolve(SSL_CLIENT_CERT_PASSPHRASE)));
  }

  public File getPasswordsFile() {
    return getConfigFile().getFile(resolve(PASSWORDS));
  }

  public File getSubversionConfigurationDirectory() {

     // the marker value selects Subversion's default configuration directory
     if (DEFAULT_MARKER.equals(getConfigFile().getString(resolve(SUBVERSION_CONFIGURATION_DIRECTORY), (String)null))) {
        return SVNWCUtil.getDefaultConfigurationDirectory();
     }

     // Any value other than the marker is read as a file path.
     return getConfigFile().getFile(resolve(SUBVERSION_CONFIGURATION_DIRECTORY));
  }

  public boolean isUseDefaultSubversionConfigurationDirectory() {
    return getConfigFile().getBoolean(resolve(USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY), false);
  }

  /**
   * Stores the flag under USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY; the parameter name does
   * not match that key.
   */
  public void setUseDefaultSubversionConfigurationDirectory(boolean trust) {
    getConfigFile().setBoolean(resolve(USE_DEFAULT_SUBVERSION_CONFIGURATION_DIRECTORY), trust);
  }
}
