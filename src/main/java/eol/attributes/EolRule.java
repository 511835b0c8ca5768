package eol.attributes;

import app.soldevel.Check;

/**
 * Represents a rule of how SVN and GIT file contents should be formatted. Used
 * to map properties of one type to those of another type in either way.
 * <p>
 * Should be complete in both ways:
 * <ul>
 * <li><code>EolStyle</code> and <code>MimeTypeValue</code> combinations with
 * null text and EOL attributes.
 * <li><code>TextAttributeValue</code> and <code>EolAttributeValue</code>
 * combinations with null eol style and mime type values.
 * </ul>
 * Should not be ambiguous in either way:
 * <ul>
 * <li>One rule with <code>NATIVE_OR_UNSET</code> and <code>TEXT_OR_BINARY</code>
 * values stands for two rules with <code>NATIVE</code> and <code>TEXT</code>,
 * and <code>UNSET</code> and <code>BINARY</code> respectively.
 * </ul>
 *
 */

public class EolRule {
    private final TextAttributeValue textAttribute;
    private final EolAttributeValue eolAttribute;
    protected final EolStyle eolStyle;
    protected final MimeTypeValue mimeType;

    /**
     * Same as the overload below, but with SVN values first. The enum types differ, so argument
     * types pick the overload; literal nulls would be ambiguous.
     */
    public static EolRule create(
            EolStyle eolStyle,
            MimeTypeValue mimeType,
            TextAttributeValue textAttribute,
            EolAttributeValue eolAttribute) {
        return new EolRule(textAttribute, eolAttribute, eolStyle, mimeType);
    }

    public static EolRule create(
            TextAttributeValue textAttribute,
            EolAttributeValue eolAttribute,
            EolStyle eolStyle,
            MimeTypeValue mimeType) {
        return new EolRule(textAttribute, eolAttribute, eolStyle, mimeType);
    }

    protected EolRule(
            TextAttributeValue textAttribute,
            EolAttributeValue eolAttribute,
            EolStyle eolStyle,
            MimeTypeValue mimeType) {
        this.textAttribute = textAttribute;
        this.eolAttribute = eolAttribute;
        this.eolStyle = eolStyle;
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "GsEolRule{" +
                "textAttributeValue=" + textAttribute +
                ", eolAttributeValue=" + eolAttribute +
                ", svnEolStyleValue=" + eolStyle +
                ", svnMimeTypeValue=" + mimeType +
                '}';
    }

    public TextAttributeValue getTextAttribute() {
        return textAttribute;
    }

    public EolAttributeValue getEolAttribute() {
        return eolAttribute;
    }

    /**
     * Throws if eolStyle or mimeType is null. True when either holds an "_OR_" value that resolve
     * must settle.
     */
    public boolean needsConversion() {
        return eolStyle.isAutoStyle() || mimeType.isAmbiguous();
    }

    /**
     * The Git attributes are kept as they are. With binaryDefault true, ambiguous values become
     * UNSET style and BINARY mime; with false they become their first half, e.g. NATIVE_OR_UNSET
     * becomes NATIVE.
     */
    public ResolvedEolRule resolve(boolean binaryDefault) {
        return new ResolvedEolRule(
                textAttribute,
                eolAttribute,
                this.eolStyle.withDefault(binaryDefault),
                this.mimeType.withDefault(binaryDefault));
    }

    /**
     * The check guarantees there is nothing to settle, so the false passed to resolve has no
     * effect.
     */
    public ResolvedEolRule forceNoConversion() {
        Check.check(!needsConversion());
        return resolve(false);
    }
}
