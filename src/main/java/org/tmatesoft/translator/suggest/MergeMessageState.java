/*
 * Mutable state that MergeMessageProcessor fills during a walk: the last branch name chosen by
 * processStep, and whether the of form was seen on a step with no branch. Both start unset, as
 * null and false.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.SourceKind;

class MergeMessageState implements BranchKeyProvider {

    private String message;
    private boolean merged;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public SourceKind getKey() {
        return SourceKind.MERGE_COMMIT_MESSAGE;
    }

}
