/*
 * Kinds of RefEntry; RefEntry's isBranch, isTag and isShelf compare against these.
 */
package org.tmatesoft.translator.commitgraph;

public enum RefType {

    BRANCH, TAG, SHELF

}
