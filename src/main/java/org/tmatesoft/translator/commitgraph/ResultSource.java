package org.tmatesoft.translator.commitgraph;

/**
 * Supplies the kind of the processor that made it.
 */
public interface ResultSource {

    SourceKind getResult();

}
