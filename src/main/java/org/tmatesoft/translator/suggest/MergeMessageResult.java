/*
 * Immutable record of what one merge message yielded: the merged branch, the target branch, and
 * whether the message had the of form.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;

class MergeMessageResult implements ResultSource {

    private final String mergedBranch;
    private final String targetBranch;
    private final boolean defaultTarget;

    /**
     * Either branch may be null; createSource builds one only when at least one branch was found
     * or the of form matched.
     */
    public MergeMessageResult(String mergedBranch, String targetBranch, boolean defaultTarget) {
        this.mergedBranch = mergedBranch;
        this.targetBranch = targetBranch;
        this.defaultTarget = defaultTarget;
    }

    public String getMergedBranch() {
        return mergedBranch;
    }

    public String getTargetBranch() {
        return targetBranch;
    }

    public boolean isDefaultTarget() {
        return defaultTarget;
    }

    public SourceKind getResult() {
        return SourceKind.MERGE_COMMIT_MESSAGE;
    }

}
