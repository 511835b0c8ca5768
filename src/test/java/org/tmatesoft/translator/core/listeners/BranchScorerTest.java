/*
 * Checks that BranchScorer rates the same tail commit at Rating.MAX_RATING when its ref is master
 * and at Rating.ZERO when its ref is another branch.
 */
package org.tmatesoft.translator.core.listeners;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;

import app.repo.ops.BranchName;
import org.junit.Test;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.sync.RepositoryContext;

public class BranchScorerTest {

  @Test
  public void childlessTailRatesOnlyMasterAtTheMaximum() {
    // A node without children and at depth 0, with no shelf nodes in the graph.
    DiffNode node = (DiffNode) Proxy.newProxyInstance(DiffNode.class.getClassLoader(), new Class[] {DiffNode.class},
        (proxy, method, args) -> method.getName().equals("getEdges") ? Collections.emptyList() : method.getReturnType() == int.class ? 0 : null);
    // The source maps every commit to no tail node, and its GraphQuery holds only nulls and two
    // empty sets, so the scorer has no other nodes to look at.
    TailNodeSource source = new TailNodeSource() {
      public GraphQuery getContext() {
        return new GraphQuery(null, null, null, Collections.emptySet(), Collections.emptySet());
      }

      public TailNode findNode(DiffNode commitNode) {
        return null;
      }
    };
    BranchScorer scorer = new BranchScorer(RepositoryContext.DEFAULT_LAYOUT);
    // Both refs are plain branches; only the name differs, master against feature.
    RefEntry master = RefEntry.of(BranchName.MASTER, RefType.BRANCH);
    RefEntry feature = RefEntry.of(BranchName.fromBranchName("feature"), RefType.BRANCH);

    // The two TailNodes share the same proxy commit and the same other arguments, so any
    // difference in rating comes from the ref alone.
    assertEquals(Rating.MAX_RATING, scorer.score(new TailNode(node, null, Collections.emptySet(), master, null), source));
    assertEquals(Rating.ZERO, scorer.score(new TailNode(node, null, Collections.emptySet(), feature, null), source));
  }
}
