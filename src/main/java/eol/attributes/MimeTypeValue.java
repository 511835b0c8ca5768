/*
 * Models svn:mime-type values. UNSET_OR_BINARY and TEXT_OR_BINARY are ambiguous variants carrying
 * the UNSET or TEXT value. withDefault resolves them through fromMimeType, giving BINARY when
 * binaryDefault is true and otherwise the value they carry.
 */
package eol.attributes;

import org.tmatesoft.svn.core.SVNProperty;

/**
 * Represents possible values of the svn:mime-type property. Enum values
 * themselves represent combined SVN and GIT values.
 *
 */
public enum MimeTypeValue {
    UNSET(null),
    TEXT("text/plain"),
    BINARY("application/octet-stream"),
    UNSET_OR_BINARY(UNSET.value),
    TEXT_OR_BINARY(TEXT.value);

    private final String value;

    public static MimeTypeValue fromMimeType(String svnMimeType) {
        if (svnMimeType == null) {
            return UNSET;
        }
        // SVNKit's isTextMimeType decides; every non-null non-text type becomes BINARY.
        if (SVNProperty.isTextMimeType(svnMimeType)) {
            return TEXT;
        }
        return BINARY;
    }

    public static boolean isCanonical(String mt) {
        // Canonical only when it round-trips: "text/plain" does, while another text type is
        // reported as TEXT, whose value "text/plain" differs.
        return mt == null || mt.equals(fromMimeType(mt).getMimeType());
    }

    MimeTypeValue(String value) {
        this.value = value;
    }

    public String getMimeType() {
        return value;
    }

    public String getMimeTypeFor(boolean binaryDefault) {
        return binaryDefault && isAmbiguous() ? MimeTypeValue.BINARY.value : value;
    }

    public MimeTypeValue withDefault(boolean binaryDefault) {
        // Example: UNSET_OR_BINARY with false yields null and so UNSET; with true it yields
        // "application/octet-stream" and so BINARY.
        return !isAmbiguous() ? this : MimeTypeValue.fromMimeType(getMimeTypeFor(binaryDefault));
    }

    public boolean isAmbiguous() {
        return this == MimeTypeValue.TEXT_OR_BINARY || this == MimeTypeValue.UNSET_OR_BINARY;
    }
}
