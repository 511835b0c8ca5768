package eol.attributes;

/**
 * For internal use in {@link EolRuleTable}.
 * Stands for a {@link EolRule} that has unambiguous svn:eol-style and
 * svn:mime-type values.
 *
 */
public class ResolvedEolRule extends EolRule {
    /**
     * Built by EolRule.resolve after withDefault has settled every ambiguous style and mime type,
     * so nothing is left to convert.
     */
    protected ResolvedEolRule(
            TextAttributeValue gitTextAttributeValue,
            EolAttributeValue gitEolAttributeValue,
            EolStyle svnEolStyleValue,
            MimeTypeValue svnMimeTypeValue) {
        super(gitTextAttributeValue, gitEolAttributeValue, svnEolStyleValue, svnMimeTypeValue);
    }

    @Override
    public boolean needsConversion() {
        return false;
    }

    /**
     * The flag is ignored because the values are already concrete.
     */
    @Override
    public ResolvedEolRule resolve(boolean fresh) {
        return this; //already resolved
    }

    public EolStyle getEolStyle() {
        return eolStyle;
    }

    public MimeTypeValue getMimeType() {
        return mimeType;
    }
}
