/*
 * Holds one key/value line of a license text, trimmed and with CRLF turned into LF, and converts
 * the value on demand into an integer, where "unlimited" reads as -1, or into a date using
 * LicenseRequest.DATE_FORMAT. The comment and separator checks test the rendered "key: value"
 * form, so an entry without a key is judged by its value alone.
 */
package org.tmatesoft.translator.license;

import java.text.ParseException;
import java.util.Date;

class LicenseEntry {
    private final String key;
    private final String value;

    LicenseEntry(String key, String value) {
        // Both parts are normalized here, so keyMatches, equals and the typed getters never see
        // surrounding whitespace or CR characters in the stored key and value.
        this.key = normalize(key);
        this.value = normalize(value);
    }

    private String normalize(String value) {
        if (value == null) {
            return null;
        }
        return value.trim().replace("\r\n", "\n");
    }

    private String getKey() {
        return key;
    }

    final String getValue() {
        return value;
    }

    final boolean keyMatches(String other) {
        // The argument must not be null because the call is made on it; a null stored key never
        // matches.
        return other.equalsIgnoreCase(getKey());
    }

    final Integer getIntValue() throws LicenseException {
        // Any letter case of "unlimited" gives -1; other text must parse as a decimal int, so "25"
        // gives 25 and "25.0" throws a LicenseException naming the key.
        if ("unlimited".equalsIgnoreCase(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw LicenseException.wrapWithMessage(e, "Invalid registration key: '%s' entry is not an integer", key);
        }
    }

    final Date getDateValue() throws LicenseException {
        try {
            return LicenseRequest.DATE_FORMAT.parse(value);
        } catch (ParseException e) {
            throw LicenseException.wrapWithMessage(e, "Invalid registration key: '%s' entry is not a date", key);
        }
    }

    final boolean isComment() {
        return toString().startsWith("#");
    }

    final boolean isSeparator() {
        // Every separator also passes isComment, since "###" starts with "#".
        return toString().startsWith("###");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseEntry that = (LicenseEntry) o;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        if (key == null) {
            return value;
        }
        return new StringBuilder()
                .append(key)
                .append(":")
                .append(" ")
                .append(value)
                .toString();
    }
}
