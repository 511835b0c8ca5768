/*
 * Mutable holder for one named server's authentication data. It holds a user name and password, a
 * certificate file and a key file each with its own password, a CA file and directory, and a trust
 * flag. ServerSettingsApplier fills it through the setters after ConfigBuilder.addSection creates
 * it. Password arrays are stored and returned by reference, so clearing the caller's array also
 * clears the value held here. toSnapshot passes this object to SettingsSnapshot.
 */
package org.tmatesoft.translator.config;

import java.io.File;

public class ServerCredentials {

    /**
     * Set only by the constructor; there is no setter for it.
     */
    private String name;
    
    private String username;
    /**
     * The char[] is kept exactly as passed to setPassword and is null until then.
     */
    private char[] password;

    private File certFile;
    private char[] certPassword;

    private File keyFile;
    private char[] keyPassword;
    
    private File caFile;
    private File caDir;
    private boolean trusted;
    
    public ServerCredentials(String name) {
        this.name = name;
    }

    public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
    
    public boolean isTrusted() {
		return trusted;
	}
    
    public void setCaDir(File caDir) {
		this.caDir = caDir;
	}
    
    public File getCaDir() {
		return caDir;
	}
    
    public void setCaFile(File caFile) {
		this.caFile = caFile;
	}
    
    public File getCaFile() {
		return caFile;
	}
    
    public SettingsSnapshot toSnapshot() {
    	return new SettingsSnapshot(this);
    }
    
    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public File getCertFile() {
        return certFile;
    }

    public void setCertFile(File certFile) {
        this.certFile = certFile;
    }

    public char[] getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(char[] certPassword) {
        this.certPassword = certPassword;
    }

    public File getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

    public char[] getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }
}
