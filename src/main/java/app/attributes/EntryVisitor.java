/*
 * Receives each Attribute during a walk; implementations here return false once they need no more
 * entries.
 */
package app.attributes;

public interface EntryVisitor {
    public boolean visit(Attribute entry);
}
