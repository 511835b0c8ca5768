/*
 * Holds one parsed attributes line: its pattern, the attributes it assigns, its source, and a
 * PathFilter built from the pattern at construction. RuleIndex.addRule sets index to the entry's
 * position in its ordered list.
 */
package app.attributes;

import java.util.Arrays;

class RawEntry {

    final String pattern;
    final Attribute[] rules;
    final String source;

    final PathFilter matcher;
    /** Ordering position, compared by {@link RawEntryComparator}. */
    int index;

    public RawEntry(String pattern, Attribute[] rules, String source) {
        this.pattern = pattern;
        this.rules = rules;
        this.source = source;

        this.matcher = PathFilter.create(pattern);
    }

    @Override
    public String toString() {
        return pattern + "=" + Arrays.toString(rules);
    }
}
