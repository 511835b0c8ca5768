/*
 * Matches a key when it is a key of the map this filter holds. The map is the caller's own, so
 * later changes to it change what matches.
 */
package app.git.attributes;

import java.util.Map;

class KeySetFilter implements PropertyMatcher {
    final ConflictHandler owner;
    final Map keys;

    KeySetFilter(ConflictHandler owner, Map keys) {
        this.owner = owner;
        this.keys = keys;
    }

    public boolean matches(String key) {
        return keys.keySet().contains(key);
    }
}
