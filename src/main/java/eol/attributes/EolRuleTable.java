package eol.attributes;

import app.soldevel.Check;

import java.util.Collections;
import java.util.Map;

/**
 * Utility class providing the whole set of conversion rules.
 * <p>
 * Default rules table is provided in {@link #getDefault()}.
 *
 */
public class EolRuleTable {
    /**
     * Resolved rules map all 15 concrete svn:eol-style and mime type pairs to Git attributes.
     * Plain rules map all 20 Git text and eol pairs back, possibly to "_OR_" values that resolve
     * settles. Binary mime types and the CR and UNSET styles always get text UNSET, and
     * EolAttributeValue has no CR. The two halves are not inverses: NATIVE with TEXT gives
     * AUTO/UNDEF, which resolves back to NATIVE with UNSET, or to UNSET with BINARY when
     * binaryDefault is true. No Git rule yields TEXT. The constructor validates the table while
     * this field is initialized.
     */
    private static final EolRuleTable DEFAULT_RULES =
            new EolRuleTableBuilder()
                    .addResolvedRule(EolRule.create(EolStyle.UNSET, MimeTypeValue.TEXT, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.UNSET, MimeTypeValue.UNSET, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.UNSET, MimeTypeValue.BINARY, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))

                    .addResolvedRule(EolRule.create(EolStyle.LF, MimeTypeValue.TEXT, TextAttributeValue.SET, EolAttributeValue.LF))
                    .addResolvedRule(EolRule.create(EolStyle.LF, MimeTypeValue.UNSET, TextAttributeValue.SET, EolAttributeValue.LF))
                    .addResolvedRule(EolRule.create(EolStyle.LF, MimeTypeValue.BINARY, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))

                    .addResolvedRule(EolRule.create(EolStyle.CR, MimeTypeValue.TEXT, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.CR, MimeTypeValue.UNSET, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.CR, MimeTypeValue.BINARY, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))

                    .addResolvedRule(EolRule.create(EolStyle.CRLF, MimeTypeValue.TEXT, TextAttributeValue.SET, EolAttributeValue.CRLF))
                    .addResolvedRule(EolRule.create(EolStyle.CRLF, MimeTypeValue.UNSET, TextAttributeValue.SET, EolAttributeValue.CRLF))
                    .addResolvedRule(EolRule.create(EolStyle.CRLF, MimeTypeValue.BINARY, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))

                    .addResolvedRule(EolRule.create(EolStyle.NATIVE, MimeTypeValue.TEXT, TextAttributeValue.AUTO, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.NATIVE, MimeTypeValue.UNSET, TextAttributeValue.AUTO, EolAttributeValue.UNDEF))
                    .addResolvedRule(EolRule.create(EolStyle.NATIVE, MimeTypeValue.BINARY, TextAttributeValue.UNSET, EolAttributeValue.UNDEF))

                    .addRule(EolRule.create(TextAttributeValue.UNSET, EolAttributeValue.UNDEF, EolStyle.UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.UNSET, EolAttributeValue.UNSET, EolStyle.UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.UNSET, EolAttributeValue.SET, EolStyle.NATIVE, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.UNSET, EolAttributeValue.LF, EolStyle.LF, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.UNSET, EolAttributeValue.CRLF, EolStyle.CRLF, MimeTypeValue.UNSET))

                    .addRule(EolRule.create(TextAttributeValue.UNDEF, EolAttributeValue.UNDEF, EolStyle.UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.UNDEF, EolAttributeValue.UNSET, EolStyle.UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.UNDEF, EolAttributeValue.SET, EolStyle.NATIVE, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.UNDEF, EolAttributeValue.LF, EolStyle.LF, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.UNDEF, EolAttributeValue.CRLF, EolStyle.CRLF, MimeTypeValue.UNSET))

                    .addRule(EolRule.create(TextAttributeValue.SET, EolAttributeValue.UNDEF, EolStyle.NATIVE, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.SET, EolAttributeValue.UNSET, EolStyle.NATIVE, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.SET, EolAttributeValue.SET, EolStyle.NATIVE, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.SET, EolAttributeValue.LF, EolStyle.LF, MimeTypeValue.UNSET))
                    .addRule(EolRule.create(TextAttributeValue.SET, EolAttributeValue.CRLF, EolStyle.CRLF, MimeTypeValue.UNSET))

                    .addRule(EolRule.create(TextAttributeValue.AUTO, EolAttributeValue.UNDEF, EolStyle.NATIVE_OR_UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.AUTO, EolAttributeValue.UNSET, EolStyle.NATIVE_OR_UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.AUTO, EolAttributeValue.SET, EolStyle.NATIVE_OR_UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.AUTO, EolAttributeValue.LF, EolStyle.LF_OR_UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .addRule(EolRule.create(TextAttributeValue.AUTO, EolAttributeValue.CRLF, EolStyle.CRLF_OR_UNSET, MimeTypeValue.UNSET_OR_BINARY))
                    .build();

    private final Map ruleByKey; //Map<RuleKey, EolRule>
    private final Map ruleByResolvedKey; //Map<ResolvedKey, EolRule>

    /**
     * Returns default rules lookup table.
     *
     * @return the shared table with default rules pre-set
     */
    public static EolRuleTable getDefault() {
        return DEFAULT_RULES;
    }

    EolRuleTable(Map ruleByKey, Map ruleByResolvedKey) {
        // These are views over the builder's maps, not copies.
        this.ruleByKey = Collections.unmodifiableMap(ruleByKey);
        this.ruleByResolvedKey = Collections.unmodifiableMap(ruleByResolvedKey);
        // Runs last because the lookups it uses read the fields assigned above.
        validate();
    }

    /**
     * Looks up rule by GIT text and eol attributes.
     *
     * @param textAttribute git textAttribute value
     * @param eolAttribute git eolAttribute value
     * @return rule for the given GIT attributes if any
     */
    public EolRule ruleFor(TextAttributeValue textAttribute, EolAttributeValue eolAttribute) {
        // Returns null when there is no rule. The default table has a rule for every enum pair.
        return findByKey(keyOf(textAttribute, eolAttribute));
    }

    /**
     * Looks up rule by SVN EOL_STYLE and MIME_TYPE properties.
     *
     * @param style eol style value
     * @param mimeType mime type value
     * @return rule for the given SVN properties if any
     */
    public EolRule ruleFor(EolStyle style, MimeTypeValue mimeType) {
        // Keys were stored only from concrete values, so an "_OR_" style or mime type finds
        // nothing here. Apply withDefault before looking up.
        return findByResolvedKey(resolvedKeyOf(style, mimeType));
    }

    /**
     * Checks that the rule found for the given SVN properties resolves
     * back to the same SVN properties.
     *
     * @param style eol style value
     * @param mimeType mime type value
     * @param binaryDefault if <code>true</code> then ambiguous rule values
     * are resolved to their binary variants
     * @return <code>true</code> if the given property values match;
     * otherwise <code>false</code>
     */
    public boolean matches(EolStyle style, MimeTypeValue mimeType, boolean binaryDefault) {
        // Round trip: SVN pair to Git attributes, then to the Git rule, then resolve. Example:
        // (NATIVE, UNSET) with false gives AUTO/UNDEF, then NATIVE_OR_UNSET/UNSET_OR_BINARY, then
        // (NATIVE, UNSET), so it matches. TEXT never matches under the default table.
        return matchesKey(resolvedKeyOf(style, mimeType), binaryDefault);
    }

    /**
     * Checks that the rule found for the given GIT attributes resolves
     * to the given SVN properties.
     *
     * @param style eol style value
     * @param mimeType mime type value
     * @param textAttribute git textAttribute value
     * @param eolAttribute git eolAttribute value
     * @param binaryDefault if <code>true</code> then ambiguous rule values
     * are resolved to their binary variants
     * @return <code>true</code> if the given property values match;
     * otherwise <code>false</code>
     */
    public boolean matches(
            EolStyle style,
            MimeTypeValue mimeType,
            TextAttributeValue textAttribute,
            EolAttributeValue eolAttribute,
            boolean binaryDefault) {
        // The SVN pair is not looked up itself. Only the Git pair's rule is resolved and then
        // compared with it.
        return matchesFull(
                resolvedKeyOf(style, mimeType),
                keyOf(textAttribute, eolAttribute),
                binaryDefault);
    }

    private boolean matchesKey(ResolvedKey key, boolean binaryDefault) {
        // An SVN pair missing from the table gives a null rule, and keyOfRule then throws
        // NullPointerException.
        final RuleKey ruleKey = keyOfRule(findByResolvedKey(key));
        return matchesFull(key, ruleKey, binaryDefault);
    }

    private boolean matchesFull(
            ResolvedKey key,
            RuleKey ruleKey,
            boolean binaryDefault) {
        final EolRule gitRule = findByKey(ruleKey);
        // A Git pair with no rule fails here the same way.
        final ResolvedKey resolvedRuleKey = resolvedKeyOfRule(gitRule.resolve(binaryDefault));
        return resolvedRuleKey.equals(key);
    }

    private EolRule findByKey(RuleKey key) {
        return (EolRule) ruleByKey.get(key);
    }

    private EolRule findByResolvedKey(ResolvedKey key) {
        return (EolRule) ruleByResolvedKey.get(key);
    }

    private RuleKey keyOf(TextAttributeValue textAttribute, EolAttributeValue eolAttribute) {
        return new RuleKey(textAttribute, eolAttribute);
    }

    private ResolvedKey resolvedKeyOf(EolStyle style, MimeTypeValue mimeType) {
        return new ResolvedKey(style, mimeType);
    }

    private RuleKey keyOfRule(EolRule rule) {
        return new RuleKey(rule.getTextAttribute(), rule.getEolAttribute());
    }

    private ResolvedKey resolvedKeyOfRule(ResolvedEolRule rule) {
        return resolvedKeyOf(rule.getEolStyle(), rule.getMimeType());
    }

    private void validate() {
        // Coverage runs first, so the mime group checks can use looked-up rules without null
        // checks.
        validateAttributes();
        validateMimeGroups();
    }

    private void validateAttributes() {
        validateTextAttributes();
        validateEolAttributes();
    }

    /**
     * Every Git text and eol pair must have a rule.
     */
    private void validateTextAttributes() {
        final TextAttributeValue[] textAttributes = TextAttributeValue.values();
        final EolAttributeValue[] eolAttributes = EolAttributeValue.values();
        final boolean[] binaryAssume = {true, false};
        for (TextAttributeValue textAttribute : textAttributes) {
            for (EolAttributeValue eolAttribute : eolAttributes) {
                for (boolean binaryDefault : binaryAssume) {
                    checkAttributeMatch(textAttribute, eolAttribute, binaryDefault);
                }
            }
        }
    }

    /**
     * Every style and mime type, ambiguous ones included, must reach a resolved rule after
     * withDefault either way. For example, CR_OR_UNSET with TEXT_OR_BINARY checks (UNSET, BINARY)
     * and (CR, TEXT).
     */
    private void validateEolAttributes() {
        final EolStyle[] eolStyles = EolStyle.values();
        final MimeTypeValue[] mimeTypes = MimeTypeValue.values();
        final boolean[] binaryAssume = {true, false};
        for (EolStyle eolStyle : eolStyles) {
            for (MimeTypeValue mimeType : mimeTypes) {
                for (boolean binaryDefault : binaryAssume) {
                    checkResolvedMatch(eolStyle, mimeType, binaryDefault);
                }
            }
        }
    }

    private void checkAttributeMatch(TextAttributeValue textAttr, EolAttributeValue eolAttr, boolean binaryDefault) {
        final EolRule rule = ruleFor(textAttr, eolAttr);
        Check.requireNonNull(rule);
    }

    private void checkResolvedMatch(EolStyle eolStyle, MimeTypeValue mimeType, boolean binaryDefault) {
        final EolRule rule = ruleFor(eolStyle.withDefault(binaryDefault), mimeType.withDefault(binaryDefault));
        //this is enough to make sure that every correct combination is declared in the rules
        Check.requireNonNull(rule);
    }

    /**
     * The CR and UNSET styles must map to text UNSET, meaning Git applies no conversion, for every
     * mime type.
     */
    private void validateMimeGroups() {
        validateCrNoUnset();
        validateUnsetNoUnset();
    }

    /**
     * Checks that {@link EolStyle#CR} eol style maps to the
     * {@link TextAttributeValue#UNSET} text attribute for every mime type.
     */
    private void validateCrNoUnset() {
        for (MimeTypeValue mimeType : MimeTypeValue.values()) {
            // withDefault(false) turns the ambiguous mime types into UNSET and TEXT so that the
            // lookup hits a stored key.
            final EolRule rule = ruleFor(EolStyle.CR, mimeType.withDefault(false));
            Check.check(TextAttributeValue.UNSET.equals(rule.getTextAttribute()));
        }
    }

    /**
     * Checks that {@link EolStyle#UNSET} eol style maps to the
     * {@link TextAttributeValue#UNSET} text attribute for every mime type.
     */
    private void validateUnsetNoUnset() {
        for (MimeTypeValue mimeType : MimeTypeValue.values()) {
            final EolRule rule = ruleFor(EolStyle.UNSET, mimeType.withDefault(false));
            Check.check(TextAttributeValue.UNSET.equals(rule.getTextAttribute()));
        }
    }
}
