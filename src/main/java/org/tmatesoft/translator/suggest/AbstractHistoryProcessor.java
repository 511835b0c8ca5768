/*
 * Counts how often each link source shows up along a walk of commit steps and turns the frequent
 * ones into links. createState gives a UsageTracker keyed by getType, and the three process
 * methods feed it: they touch it when a step has no source and record the source otherwise.
 * collectLinks keeps each source whose share of the tracker's count meets getThreshold and asks it
 * for links through the stored RepositoryContext. Subclasses supply the kind, the threshold and
 * the enabled flag.
 */
package org.tmatesoft.translator.suggest;

import app.soldevel.Check;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;
import org.tmatesoft.translator.sync.RepositoryContext;

public abstract class AbstractHistoryProcessor implements HistoryProcessor {

    private final RepositoryContext query;

    public AbstractHistoryProcessor(RepositoryContext query) {
        this.query = query;
    }

    public abstract SourceKind getType();

    public abstract LinkSource createSource(NodeInfo info, int childCount);

    public BranchKeyProvider createState() {
        return new UsageTracker(getType());
    }

    /**
     * Steps that go into more than one target or carry more than one link are left out of the
     * counts entirely.
     */
    public void processStep(BranchKeyProvider state, ProcessingStep step) {
        ResultSource source = step.getSource();
        if (step.getIntoSet().size() > 1) {
            return;
        }
        if (step.getLinkCount() > 1) {
            return;
        }
        UsageTracker tracker = (UsageTracker) state;
        if (source == null) {
            tracker.touch();
        } else {
            tracker.record((LinkSource) source);
        }
    }

    /**
     * Unlike the other two handlers, merge hints are counted with no filtering.
     */
    public void processMerge(BranchKeyProvider state, HintPair hint) {
        ResultSource source = hint.getHint();
        UsageTracker tracker = (UsageTracker) state;
        if (source == null) {
            tracker.touch();
        } else {
            tracker.record((LinkSource) source);
        }
    }

    public void processTerminal(BranchKeyProvider state, TerminalStep step) {
        ResultSource source = step.getSource();
        if (step.getIntoSet().size() > 1) {
            return;
        }
        if (step.getLinkCount() > 1) {
            return;
        }
        // Terminal steps are skipped too, on top of the same two filters that processStep applies.
        if (step.isTerminal()) {
            return;
        }
        UsageTracker tracker = (UsageTracker) state;
        if (source == null) {
            tracker.touch();
        } else {
            tracker.record((LinkSource) source);
        }
    }

    /**
     * The level argument plays no part here; the cut-off always comes from getThreshold.
     */
    public List findLinks(BranchKeyProvider state, ShelfLevel level) {
        return collectLinks(state, getThreshold());
    }

    protected abstract float getThreshold();

    protected abstract boolean isEnabled();

    public ShelfLevel getLevel(BranchKeyProvider state) {
        if (!isEnabled()) {
            return null;
        }
        Check.requireEqualObjects(getType(), state.getKey());
        UsageTracker tracker = (UsageTracker) state;
        // Exactly one counted entry yields THREE_QUARTERS; none or several yield ZERO.
        if (tracker.getCounts().size() == 1) {
            return ShelfLevel.THREE_QUARTERS;
        }
        return ShelfLevel.ZERO;
    }

    private List collectLinks(BranchKeyProvider state, float threshold) {
        Check.requireEqualObjects(getType(), state.getKey());
        UsageTracker tracker = (UsageTracker) state;
        int total = tracker.getCount();
        List list = new ArrayList(4);

        for (Iterator i = tracker.getCounts().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            LinkSource linkSource = (LinkSource) entry.getKey();
            // A null key is never asked for links.
            if (linkSource == null) {
                continue;
            }
            // The count is cast to float so the division is not truncated. With counts 3 and 1 out
            // of 4, the shares are 0.75 and 0.25, so a threshold of 0.5 keeps only the first.
            float fraction = (float) ((Integer) entry.getValue()).intValue() / total;
            if (fraction >= threshold) {
                List links = linkSource.findLinks(getQuery());
                list.addAll(links);
            }
        }
        return list;
    }

    protected RepositoryContext getQuery() {
        return query;
    }

}
