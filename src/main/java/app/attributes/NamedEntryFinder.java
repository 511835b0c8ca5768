/*
 * Records the value of the first attribute whose key equals the given key, then returns false to
 * stop. getResult stays null if no key matched.
 */
package app.attributes;

public class NamedEntryFinder implements EntryVisitor {
    private final String key;
    private AttributeState value;

    public NamedEntryFinder(String key) {
        this.key = key;
    }

    public boolean visit(Attribute e) {
        if (key.equals(e.getKey())) {
            value = e.getValue();
            return false;
        } else {
            return true;
        }
    }

    public AttributeState getResult() {
        return value;
    }
}
