/*
 * Collects, in visit order, every attribute whose value is non-null. It always returns true so the
 * walk visits all entries, and getMatches returns the live list.
 */
package app.attributes;

import java.util.ArrayList;
import java.util.List;

public class MatchCollector implements EntryVisitor {
    private final List<Attribute> attrs;

    public MatchCollector() {
        this.attrs = new ArrayList<>();
    }

    @Override
    public boolean visit(Attribute entry) {
        if (entry.getValue() != null) {
            attrs.add(entry);
        }
        return true;
    }

    public List<Attribute> getMatches() {
        return attrs;
    }
}
