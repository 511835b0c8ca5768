/*
 * Checks how ReferenceChangeBuilder turns one ref's change into a single ReferenceCommand. builder
 * wires fixed before and after snapshots where FEATURE moves from OLD to NEW, a stub loader and
 * stub commit details; each test then hands buildChangesForPair the pair to judge, and the removal
 * test passes null although the after snapshot still holds NEW.
 */
package org.tmatesoft.translator.change;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Test;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.ReferenceCommand;
import org.tmatesoft.translator.commitgraph.CommitInfoProvider;
import org.tmatesoft.translator.commitgraph.CommitLoader;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.EntryIndexBuilder;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.ReferenceDiff;

public class ReferenceChangeBuilderTest {

    private static final ObjectRef OLD = new ObjectRef("1111111111111111111111111111111111111111");
    private static final ObjectRef NEW = new ObjectRef("2222222222222222222222222222222222222222");
    private static final RefEntry FEATURE = RefEntry.of(BranchName.fromBranchName("feature"), RefType.BRANCH);

    // Each commit is pushed on trunk; OLD at revision 3, NEW at revision 7.
    private static ReferenceChangeBuilder builder() {
        RefSnapshot source = new EntryIndexBuilder().addEntry(FEATURE, OLD).build();
        RefSnapshot target = new EntryIndexBuilder().addEntry(FEATURE, NEW).build();
        // The diff is computed from the same two snapshots the query holds; both extra sets are
        // empty.
        GraphQuery query = new GraphQuery(source, target, ReferenceDiff.compute(source, target), Collections.emptySet(), Collections.emptySet());
        CommitLoader loader = new CommitLoader() {
            public PushedRef loadCommit(ObjectRef commitId) {
                // Any commit other than OLD gets revision 7, not just NEW.
                return new PushedRef(new Branch("trunk", "refs/heads/master"), commitId.equals(OLD) ? 3 : 7);
            }
        };
        CommitInfoProvider infos = new CommitInfoProvider() {
            public NodeInfo getCommitInfo(DiffNode node) {
                // Node details are looked up by the node's ref name, so both paths give the same
                // fixed details.
                return loadCommitInfo(node.getRefName());
            }

            public NodeInfo loadCommitInfo(ObjectRef commitId) {
                PersonIdent ident = new PersonIdent("dev", "dev@example.com");
                // Author and committer are the same ident; the message and time 1000 are fixed,
                // and the commit id is kept.
                return new NodeInfo(ident, ident, "message", 1000, commitId);
            }
        };
        return new ReferenceChangeBuilder(query, loader, infos);
    }

    private static ReferenceCommand onlyCommand(CommitTask task) {
        // Exactly one command is expected; the cast fails if it is of another kind.
        assertEquals(1, task.getCommands().size());
        return (ReferenceCommand) task.getCommands().get(0);
    }

    @Test
    public void movedRefIsReplacedByCopyOfNewCommit() throws Exception {
        ReferenceCommand command = onlyCommand(builder().buildChangesForPair(FEATURE, OLD, NEW));

        // The branch is replaced rather than updated, with a copy of trunk at revision 7, where
        // the loader places NEW.
        assertEquals(ChangeKind.REPLACEMENT, command.getBranchModification().getKind());
        assertEquals(new Branch("trunk", "refs/heads/master"), command.getBranchModification().getTarget());
        assertEquals(7, command.getBranchModification().getRevision());
        assertEquals(OLD, command.getReferenceModification().getFrom());
        assertEquals(NEW, command.getReferenceModification().getTo());
    }

    @Test
    public void removedRefIsDeleted() throws Exception {
        ReferenceCommand command = onlyCommand(builder().buildChangesForPair(FEATURE, OLD, null));

        // A null new id turns into a deletion that still records OLD as the old value.
        assertEquals(ChangeKind.DELETION, command.getBranchModification().getKind());
        assertEquals(OLD, command.getReferenceModification().getFrom());
    }

}
