package app.attributes;

import java.util.List;
import java.util.Map;

/**
 * Looks up included and excluded rules by file; a file that is absent gives null.
 */
public class RuleIndex {
    private final Map<RuleFile, List<IgnoreRuleBase>> includedByEntry;
    private final Map<RuleFile, List<IgnoreRuleBase>> excludedByEntry;

    public RuleIndex(Map<RuleFile, List<IgnoreRuleBase>> includedByEntry,
            Map<RuleFile, List<IgnoreRuleBase>> excludedByEntry) {
        this.includedByEntry = includedByEntry;
        this.excludedByEntry = excludedByEntry;
    }

    public List<IgnoreRuleBase> getIncluded(RuleFile node) {
        return includedByEntry.get(node);
    }

    public List<IgnoreRuleBase> getExcluded(RuleFile node) {
        return excludedByEntry.get(node);
    }

    /**
     * Always true, whatever the file.
     */
    public boolean isApplicable(RuleFile node) {
        return true;
    }

}
