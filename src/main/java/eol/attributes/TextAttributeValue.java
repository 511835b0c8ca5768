package eol.attributes;

import app.attributes.AttributeState;

/**
 * Represents the four possible values of the GIT "text" attribute.
 * Enum values themselves represent combined SVN and GIT values.
 *
 */
public enum TextAttributeValue {
    SET("set"),
    UNSET("unset"),
    UNDEF("undef"),
    AUTO("auto");

    private final String value;

    /**
     * UNDEF means the attribute is absent, so it becomes null. Only AUTO reaches the default
     * branch, which gives a state keyed "auto".
     */
    public static AttributeState toAttribute(TextAttributeValue textAttributeValue) {
        switch (textAttributeValue) {
            case UNDEF:
                return null;
            case UNSET:
                return AttributeState.UNSET;
            case SET:
                return AttributeState.SET;
            default:
                return AttributeState.of(textAttributeValue.value);
        }
    }

    /**
     * Null reads back as UNDEF. The "auto" key is matched case-insensitively.
     */
    public static TextAttributeValue fromAttribute(AttributeState attr) {
        if (attr == null) {
            return UNDEF;
        } else if (attr == AttributeState.SET) {
            return SET;
        } else if (attr == AttributeState.UNSET) {
            return UNSET;
        } else if (attr.getKey().equalsIgnoreCase(AUTO.value)) {
            return AUTO;
        }
        //any other value is treated as unset
        return UNSET;
    }

    TextAttributeValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
