/*
 * Result sink that takes the value key of the attribute whose key equals the stored entry's key.
 * The key goes into slot 0 of the caller's array, or null if that attribute has no state.
 * isComplete reports whatever the owner's isRecursive returns.
 */
package app.git.attributes;

import app.attributes.Attribute;
import app.attributes.AttributeState;
import app.attributes.ResultSink;

class LogPropertyCollector implements ResultSink {
    final Attribute entry;
    final String[] values;
    final AttributeMapper owner;

    LogPropertyCollector(AttributeMapper owner, Attribute entry, String[] values) {
        this.owner = owner;
        this.entry = entry;
        this.values = values;
    }

    public boolean isComplete() {
        return owner.isRecursive();
    }

    public void accept(Attribute attr) {
        if (attr.getKey().equals(entry.getKey())) {
            AttributeState state = attr.getValue();
            values[0] = (state != null) ? state.getKey() : null;
        }
    }
}
