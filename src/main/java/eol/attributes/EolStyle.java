/*
 * Models svn:eol-style values. The *_OR_UNSET variants carry a concrete name but count as auto
 * styles. withDefault resolves an auto style to UNSET when binaryDefault is true, otherwise to the
 * concrete style its name selects.
 */
package eol.attributes;

/**
 * Represents EOL styles available for svn:eol-style property.
 */

public enum EolStyle {
    UNSET(null),
    CR("CR"),
    LF("LF"),
    CRLF("CRLF"),
    NATIVE("native"),
    NATIVE_OR_UNSET("native"),
    LF_OR_UNSET("LF"),
    CR_OR_UNSET("CR"),
    CRLF_OR_UNSET("CRLF");

    private final String name;

    public static EolStyle fromName(String svnEolStyle) {
        if (svnEolStyle == null) {
            return UNSET;
        } else if ("CR".equals(svnEolStyle)) {
            //SVNProperty.EOL_STYLE_CR
            return CR;
        } else if ("LF".equals(svnEolStyle)) {
            //SVNProperty.EOL_STYLE_LF
            return LF;
        } else if ("CRLF".equals(svnEolStyle)) {
            //SVNProperty.EOL_STYLE_CRLF
            return CRLF;
        } else if ("native".equals(svnEolStyle)) {
            //SVNProperty.EOL_STYLE_NATIVE
            return NATIVE;
        } else {
            // Any other name, including a different case such as "crlf", maps to UNSET.
            return UNSET;
        }
    }

    public static boolean isValidName(String eolStyle) {
        // A name is valid only if it round-trips: "LF" passes, but "lf" maps to UNSET, whose name
        // is null, so it fails.
        return eolStyle == null || eolStyle.equals(fromName(eolStyle).getName());
    }

    EolStyle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNameFor(boolean binaryDefault) {
        return binaryDefault && isAutoStyle() ? EolStyle.UNSET.name : name;
    }

    public EolStyle withDefault(boolean binaryDefault) {
        // Example: with binaryDefault false, LF_OR_UNSET gives name "LF" and so LF. With true the
        // name is null and fromName returns UNSET. Non-auto styles return themselves.
        return !isAutoStyle() ? this : EolStyle.fromName(getNameFor(binaryDefault));
    }

    public boolean isAutoStyle() {
        return this == CRLF_OR_UNSET ||
                this == LF_OR_UNSET ||
                this == NATIVE_OR_UNSET ||
                this == CR_OR_UNSET;
    }

}
