/*
 * Orders raw entries by ascending index, comparing rather than subtracting so large indexes cannot
 * overflow. RuleIndex uses it to keep lookup results in line order.
 */
package app.attributes;

import java.util.Comparator;

class RawEntryComparator implements Comparator<RawEntry> {
    public int compareIndex(RawEntry a, RawEntry b) {
        return a.index < b.index ? -1 : (a.index > b.index ? 1 : 0);
    }

    public int compare(RawEntry a, RawEntry b) {
        return compareIndex(a, b);
    }
}
