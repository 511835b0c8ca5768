/*
 * Lets a tail node hand related diff nodes to a NodeVisitor when asked.
 */
package org.tmatesoft.translator.b.selection;

public interface Feedable {

    void feed(NodeVisitor visitor);

}
