/*
 * Default DateSelector: each method ignores the branch and any base commit and returns the commit
 * date of the given NodeInfo.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;

import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

final class CommitDateFetcher implements DateSelector {

    public Date selectDate(RefEntry branch, NodeInfo commitInfo) {
        return commitInfo.getCommitDate();
    }

    public Date selectDefaultDate(RefEntry branch, NodeInfo commitInfo) {
        return commitInfo.getCommitDate();
    }

    /**
     * The merged case uses the merged commit's date, not the base's.
     */
    public Date selectMergedDate(RefEntry branch, NodeInfo baseCommitInfo, NodeInfo commitInfo) {
        return commitInfo.getCommitDate();
    }
}
