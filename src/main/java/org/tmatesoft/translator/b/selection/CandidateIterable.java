/*
 * Resettable iterator over the TailNode choices for one commit, which also reports its size; it
 * carries shared limits.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Iterator;

interface CandidateIterable extends Iterator<TailNode> {

    static final int BRANCH_LIMIT = 4;
    static final int MAX_CANDIDATES = 65536;

    public void reset();

    public int size();

}
