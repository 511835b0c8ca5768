package org.tmatesoft.translator.license;

/**
 * One breach of a registration key's terms, with the text that tells the user about it.
 */
public class RegistrationEntry {
    private final LicenseError error;
    private final String value;

    public RegistrationEntry(LicenseError error, String value) {
        this.error = error;
        this.value = value;
    }

    public LicenseError getError() {
        return error;
    }

    public String getValue() {
        return value;
    }

    /**
     * The stored text, or the error's own description when there is none.
     */
    public String getMessage() {
        // An empty stored string is returned as is; only null falls back to the description, which
        // throws when the error is null too.
        return value != null ? value : error.getDescription();
    }
}
