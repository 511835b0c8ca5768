/*
 * Strategy for choosing a commit date for a branch in the plain, default and merged cases. DEFAULT
 * returns each commit's own commit date.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;

import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

public interface DateSelector {

    public static final DateSelector DEFAULT = new CommitDateFetcher();

    public abstract Date selectDate(RefEntry refEntry, NodeInfo nodeInfo);

    public abstract Date selectDefaultDate(RefEntry refEntry, NodeInfo baseNodeInfo);

    public abstract Date selectMergedDate(RefEntry refEntry, NodeInfo baseNodeInfo, NodeInfo nodeInfo);

}
