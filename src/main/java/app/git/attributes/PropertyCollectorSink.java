/*
 * Property sink that accepts exactly the keys the owning ConflictHandler handles and stores
 * received values in the caller's map.
 */
package app.git.attributes;

import app.soldevel.Check;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

class PropertyCollectorSink implements PropertySink {
    final ConflictHandler owner;
    final Map sink;

    PropertyCollectorSink(ConflictHandler owner, Map sink) {
        this.owner = owner;
        this.sink = sink;
    }

    public boolean accepts(String key) {
        return owner.handles(key);
    }

    public void receive(String key, SVNPropertyValue value) {
        // A key the owner does not handle fails the check before anything is stored.
        Check.check(accepts(key));
        sink.put(key, value);
    }
}
