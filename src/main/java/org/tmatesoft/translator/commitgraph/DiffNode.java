/*
 * Read view of a diff-graph node: ref, pushed info, related, history, dependents, depth, edges,
 * sequence; withInfo derives a node from a path.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;

import java.util.List;
import java.util.Set;

public interface DiffNode {

    ObjectRef getRefName();

    boolean isDeleted();

    PushedRef getCommitInfo();

    NodeInfo getKind();

    Set getRelated();

    List getHistory();

    Set getDependents();

    int getDepth();

    List getEdges();

    int getSequence();

    DiffNode withInfo(CommitPath path);

}
