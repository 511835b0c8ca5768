package org.tmatesoft.translator.commitgraph;

/**
 * Kind of branch hint a history processor collects; a processor's states and sources carry the
 * same kind.
 */
public enum SourceKind {

    /**
     * The constant order fixes the ordinal values.
     */
    NATURAL_HISTORY, MERGE_COMMIT_MESSAGE, MESSAGE_PREFIX, AUTHOR, TIME

}
