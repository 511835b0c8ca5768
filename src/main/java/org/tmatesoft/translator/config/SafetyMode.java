/*
 * Names three path encoding modes, each with a lowercase string value.
 */
package org.tmatesoft.translator.config;

public enum SafetyMode {
    SVN_SAFE("svn"),
    GIT_SAFE("git"),
    AUTO("auto");

    private final String value;

    SafetyMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
