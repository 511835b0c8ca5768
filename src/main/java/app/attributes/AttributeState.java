/*
 * Represents an attribute's state as one of two shared constants, SET and UNSET, or as a string
 * value made by of. Equality compares both the value and the key, while hashCode uses only the
 * value, which equal objects always share.
 */
package app.attributes;

import org.apache.commons.lang.ObjectUtils;

public final class AttributeState {
    public static final AttributeState SET = new AttributeState(null, "SET");
    public static final AttributeState UNSET = new AttributeState(null, "UNSET");

    /**
     * Rejects null. The given string becomes both the key and the value, so of("SET") has toString
     * "SET" yet is not equal to SET, whose key is null.
     */
    public static AttributeState of(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        String encoded = value;
        return new AttributeState(value, encoded);
    }

    private final String key;
    private final String value;

    private AttributeState(String value, String encoded) {
        this.key = value;
        this.value = encoded;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o.getClass() == getClass()) {
            AttributeState other = (AttributeState) o;
            return ObjectUtils.equals(value, other.value) && ObjectUtils.equals(this.key, other.key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
