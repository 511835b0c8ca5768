/*
 * Operating system kinds, each carrying a short platform name. createPlatform uses WINDOWS, OSX
 * and LINUX.
 */
package org.tmatesoft.translator.util;

public enum OperatingSystem {
    
    WINDOWS("win32"),
    LINUX("linux"),
    OSX("osx"),
    CYGWIN("cygwin");
    
    private String platformName;

    private OperatingSystem(String platformName) {
        this.platformName = platformName;
    }
    
    public String getPlatformName() {
        return platformName;
    }

}
