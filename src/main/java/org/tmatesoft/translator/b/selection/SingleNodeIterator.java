/*
 * Adapts one already resolved TailNode to the CandidateIterable contract: it yields that node once
 * per reset and always reports size 1.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Collections;
import java.util.Iterator;

import app.errors.CheckFailedException;

class SingleNodeIterator implements CandidateIterable {

    private final TailNode node;

    private Iterator iterator;

    SingleNodeIterator(TailNode node) {
        super();
        this.node = node;
        reset();
    }

    @Override
    public void reset() {
        // A fresh singleton iterator lets the combination odometer replay this fixed choice after
        // each reset.
        this.iterator = Collections.singleton(node).iterator();
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public TailNode next() {
        return (TailNode) iterator.next();
    }

    @Override
    public void remove() {
        throw new CheckFailedException("Unsupported operation");
    }

}
