/*
 * Lookup key for a rule, built from an EOL style and a MIME type, for use in a hash map. Two keys
 * are equal only when both fields are the very same objects.
 */
package eol.attributes;

/**
 * Lookup key of a rule by its concrete svn:eol-style and svn:mime-type values.
 */
class ResolvedKey {
    private final EolStyle style;
    private final MimeTypeValue mimeType;

    ResolvedKey(EolStyle style, MimeTypeValue mimeType) {
        this.style = style;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResolvedKey)) {
            return false;
        }
        ResolvedKey other = (ResolvedKey) o;
        // The check uses ==, not equals, so equal but distinct value objects make different keys.
        return style == other.style && mimeType == other.mimeType;
    }

    @Override
    public int hashCode() {
        // A null part counts as 0. Two null fields give 0, and a style with hash 2 and a MIME type
        // with hash 5 give 31*2+5 = 67.
        return 31 * (style == null ? 0 : style.hashCode())
                + (mimeType == null ? 0 : mimeType.hashCode());
    }
}
