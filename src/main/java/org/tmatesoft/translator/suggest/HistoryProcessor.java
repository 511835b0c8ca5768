/*
 * Contract for one kind of history analysis. createSource builds a per-commit source, and
 * createState makes a state that is then fed steps, merge hints and terminal steps. Links and a
 * shelf level are read back from that state. Both implementations cast the state to their own
 * type, so a state suits only the processor that created it.
 */
package org.tmatesoft.translator.suggest;

import java.util.List;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;

public interface HistoryProcessor {

    SourceKind getType();

    ResultSource createSource(NodeInfo info, int childCount);

    BranchKeyProvider createState();

    void processStep(BranchKeyProvider state, ProcessingStep step);

    void processMerge(BranchKeyProvider state, HintPair hint);

    void processTerminal(BranchKeyProvider state, TerminalStep step);

    List findLinks(BranchKeyProvider state, ShelfLevel level);

    ShelfLevel getLevel(BranchKeyProvider state);

}
