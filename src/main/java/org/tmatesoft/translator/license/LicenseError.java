/*
 * Kinds of registration-key breach, each with a fixed user-facing sentence that RegistrationEntry
 * falls back to when it has no text of its own.
 */
package org.tmatesoft.translator.license;

/**
 * The ways a repository can break its registration key's terms.
 */
public enum LicenseError {
    SUPPORTED_VERSIONS_MISMATCH("The registration key does not support this version."),
    REPOSITORIES_LIMIT_EXCEEDED("The registration key's repositories limit is exceeded."),
    LICENSE_EXPIRED("The registration key has expired."),
    EAP_BUILD_EXPIRED("This EAP build has expired."),
    SUPPORTED_REPOSITORY_ID_MISMATCH("The registration key is issued for another repository."),
    COMMITTERS_LIMIT_EXCEEDED("The registration key's committers limit is exceeded."),
    INVALID_SIGNATURE("The registration data is damaged.");

    /**
     * Set once per constant, so the text of each breach is the same wherever it is shown.
     */
    private final String description;

    LicenseError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
