/*
 * Converts eol attribute values to and from AttributeState. toAttribute maps UNDEF to null and SET
 * and UNSET to the shared AttributeState constants, and gives LF or CRLF a state keyed by the
 * lowercase value string. fromAttribute reads these back and returns UNDEF for null or any key it
 * does not recognise.
 */
package eol.attributes;

import app.attributes.AttributeState;

/**
 * Represents the possible values of the GIT "eol" attribute.
 * Enum values themselves represent combined SVN and GIT values.
 *
 */
public enum EolAttributeValue {
    SET("set"),
    UNDEF("undef"),
    LF("lf"),
    CRLF("crlf"),
    UNSET("unset");

    private final String value;

    public static AttributeState toAttribute(EolAttributeValue eolValue) {
        switch (eolValue) {
            case UNDEF:
                return null;
            case UNSET:
                return AttributeState.UNSET;
            case SET:
                return AttributeState.SET;
            default:
                // Only LF and CRLF reach this branch, so the key is "lf" or "crlf".
                return AttributeState.of(eolValue.value);
        }
    }

    public static EolAttributeValue fromAttribute(AttributeState attr) {
        if (attr == null) {
            return UNDEF;
        } else if (attr == AttributeState.SET) {
            return SET;
        } else if (attr == AttributeState.UNSET) {
            return UNDEF;
        } else if (attr.getKey().equalsIgnoreCase(LF.value)) {
            return LF;
        } else if (attr.getKey().equalsIgnoreCase(CRLF.value)) {
            return CRLF;
        }
        return UNDEF;
    }

    EolAttributeValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
