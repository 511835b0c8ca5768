package org.tmatesoft.translator.commitgraph;

/**
 * Supplies a GraphResult.
 */
public interface ResultSource {

    GraphResult getResult();

}
