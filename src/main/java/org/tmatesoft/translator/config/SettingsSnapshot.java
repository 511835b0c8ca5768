/*
 * Copies authentication values from one ServerCredentials record into fields when constructed,
 * through one private read method per field, and hands them back through getters. Fields are
 * filled from record accessors of other names: user name from getName, realm from getUsername, SSH
 * key from getCertFile, SSL certificate from getKeyFile, configuration directory from getCaDir,
 * passwords file from getCaFile, and the default-directory flag from isTrusted. Char arrays are
 * kept exactly as the record returned them and given out by reference.
 */
package org.tmatesoft.translator.config;

public class SettingsSnapshot {

  private String userName;
  private final String realm;
  private final char[] password;
  private final java.io.File sshKeyFile;
  private final char[] sshKeyPassphrase;
  private final java.io.File sslClientCertFile;
  private final char[] sslClientCertPassphrase;
  private final java.io.File subversionConfigurationDirectory;
  private final java.io.File passwordsFile;
  private final boolean useDefaultSubversionConfigurationDirectory;

  /**
   * The record must be non-null, since every read method calls an accessor on it.
   */
  public SettingsSnapshot(ServerCredentials record) {
    this.userName = readUserName(record);
    this.realm =  readRealm(record);
    this.password = readPassword(record);
    this.sshKeyFile = readSshKeyFile(record);
    this.sshKeyPassphrase = readSshKeyPassphrase(record);
    this.sslClientCertFile = readSslClientCertFile(record);
    this.sslClientCertPassphrase = readSslClientCertPassphrase(record);
    this.subversionConfigurationDirectory = readSubversionConfigurationDirectory(record);
    this.passwordsFile = readPasswordsFile(record);
    this.useDefaultSubversionConfigurationDirectory = readUseDefaultSubversionConfigurationDirectory(record);
  }

  public String getUserName() {
    return userName;
  }

  public String getRealm() {
    return realm;
  }

  /**
   * Returns the stored array itself, so a caller that clears it also clears the snapshot's copy of
   * the value.
   */
  public char[] getPassword() {
    return password;
  }

  private String readUserName(ServerCredentials record) {
    return record.getName();
  }

  private String readRealm(ServerCredentials record) {
    // The realm comes from the record's getUsername, not from getName.
    return record.getUsername();
  }

  private char[] readPassword(ServerCredentials record) {
    return record.getPassword();
  }

  private java.io.File readSshKeyFile(ServerCredentials record) {
    // The SSH key file comes from getCertFile, while the SSL client certificate below comes from
    // getKeyFile.
    return record.getCertFile();
  }

  private char[] readSshKeyPassphrase(ServerCredentials record) {
    return record.getCertPassword();
  }

  private java.io.File readSslClientCertFile(ServerCredentials record) {
    return record.getKeyFile();                                                  
  }

  private char[] readSslClientCertPassphrase(ServerCredentials record) {
    return record.getKeyPassword();
  }

  private java.io.File readSubversionConfigurationDirectory(ServerCredentials record) {
    // The configuration directory comes from getCaDir and the passwords file from getCaFile.
    return record.getCaDir();
  }

  private java.io.File readPasswordsFile(ServerCredentials record) {
    return record.getCaFile();
  }

  private boolean readUseDefaultSubversionConfigurationDirectory(ServerCredentials record) {
    // The default-directory flag is read from isTrusted.
    return record.isTrusted();
  }

  public java.io.File getSshKeyFile() {
    return sshKeyFile;
  }

  public char[] getSshKeyPassphrase() {
    return sshKeyPassphrase;
  }

  public java.io.File getSslClientCertFile() {
    return sslClientCertFile;
  }

  public char[] getSslClientCertPassphrase() {
    return sslClientCertPassphrase;
  }

  public java.io.File getSubversionConfigurationDirectory() {
    return subversionConfigurationDirectory;
  }

  public java.io.File getPasswordsFile() {
    return passwordsFile;
  }

  public boolean isUseDefaultSubversionConfigurationDirectory() {
    return useDefaultSubversionConfigurationDirectory;
  }
}
