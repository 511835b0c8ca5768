/*
 * Unit-tests two ref rules, BranchNameCheck and NotExcludedRule, by passing each a TailNode whose
 * primary ref is the one under test and a GraphQuery built from a source and a target ref
 * snapshot. From source to target, main moves from OLD to NEW, a branch named Feature, differing
 * from feature in letter case alone, appears at NEW, and feature stays at OLD;
 * ReferenceDiff.compute derives the change set from the two snapshots.
 */
package org.tmatesoft.translator.core.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import org.junit.Test;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.commitgraph.CommitGraphNode;
import org.tmatesoft.translator.commitgraph.EntryIndexBuilder;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.ReferenceDiff;

public class RefRulesTest {

    /**
     * Two distinct object ids for the before and after positions; the tests need only that they
     * differ.
     */
    private static final ObjectRef OLD = new ObjectRef("1111111111111111111111111111111111111111");
    private static final ObjectRef NEW = new ObjectRef("2222222222222222222222222222222222222222");

    private static RefEntry branch(String name) {
        return RefEntry.of(BranchName.fromBranchName(name), RefType.BRANCH);
    }

    /**
     * The node sits on NEW, with null or empty values for everything except the primary ref.
     */
    private static TailNode tailOn(RefEntry primary) {
        return new TailNode(new CommitGraphNode(NEW), null, Collections.emptySet(), primary, null);
    }

    // source: main and feature at OLD; target: main and Feature moved to NEW, feature left at OLD
    private static GraphQuery query() {
        RefSnapshot source = new EntryIndexBuilder().addEntry(branch("main"), OLD).addEntry(branch("feature"), OLD).build();
        RefSnapshot target = new EntryIndexBuilder().addEntry(branch("main"), NEW).addEntry(branch("Feature"), NEW)
            .addEntry(branch("feature"), OLD).build();
        return new GraphQuery(source, target, ReferenceDiff.compute(source, target), Collections.emptySet(), Collections.emptySet());
    }

    @Test
    public void branchNameCheckRejectsCaseOnlyDifference() {
        // Feature is rejected because the target also holds feature, which differs only in case;
        // main has no such twin and passes.
        assertFalse(new BranchNameCheck().accept(tailOn(branch("Feature")), query()));
        assertTrue(new BranchNameCheck().accept(tailOn(branch("main")), query()));
    }

    @Test
    public void notExcludedRuleRejectsRefThePushLeavesInPlace() {
        // feature is at OLD in both snapshots, so the push leaves it where it is and the rule
        // rejects it, while main moved and is accepted.
        assertFalse(new NotExcludedRule().accept(tailOn(branch("feature")), query()));
        assertTrue(new NotExcludedRule().accept(tailOn(branch("main")), query()));
    }

}
