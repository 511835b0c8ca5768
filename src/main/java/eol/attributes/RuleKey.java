/*
 * Lookup key for a rule, built from a text attribute value and an eol attribute value, for use in
 * a hash map. The value types are not shown here, so how their hashes are made is not known from
 * this code.
 */
package eol.attributes;

/**
 * Lookup key of a rule by its Git text and eol attributes.
 */
class RuleKey {
    private final TextAttributeValue textAttribute;
    private final EolAttributeValue eolAttribute;

    RuleKey(TextAttributeValue textAttribute, EolAttributeValue eolAttribute) {
        this.textAttribute = textAttribute;
        this.eolAttribute = eolAttribute;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RuleKey)) {
            return false;
        }
        RuleKey other = (RuleKey) o;
        // Both parts are compared with ==, so a key matches only one holding the same two objects.
        // Nulls match nulls.
        return textAttribute == other.textAttribute && eolAttribute == other.eolAttribute;
    }

    @Override
    public int hashCode() {
        // A null part counts as 0, so a key with both parts null hashes to 0.
        return 31 * (textAttribute == null ? 0 : textAttribute.hashCode())
                + (eolAttribute == null ? 0 : eolAttribute.hashCode());
    }
}
