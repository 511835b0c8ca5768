/*
 * Collects rules into two maps, one keyed by text and eol attribute pair and one keyed by resolved
 * SVN style and mime type pair. It then passes both maps to EolRuleTable.
 */
package eol.attributes;

import java.util.HashMap;

class EolRuleTableBuilder {
    final HashMap byAttributes = new HashMap();
    final HashMap byResolved = new HashMap();

    public EolRuleTable build() {
        return new EolRuleTable(byAttributes, byResolved);
    }

    public EolRuleTableBuilder addRule(EolRule rule) {
        byAttributes.put(new RuleKey(rule.getTextAttribute(), rule.getEolAttribute()), rule);
        return this;
    }

    public EolRuleTableBuilder addResolvedRule(EolRule rule) {
        // Check fails here for a rule with an auto style or an ambiguous mime type, so only
        // concrete SVN pairs become keys.
        ResolvedEolRule resolved = rule.forceNoConversion();
        byResolved.put(new ResolvedKey(resolved.getEolStyle(), resolved.getMimeType()), rule);
        return this;
    }
}
