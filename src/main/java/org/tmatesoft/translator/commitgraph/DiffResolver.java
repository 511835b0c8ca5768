/*
 * Refreshes a GraphQuery between tasks. It reloads the source snapshot, keeps the query's backward
 * index as target and its start nodes, recomputes the diff, and replaces the related set with the
 * nodes whose commits still have no pushed info.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.RepoContext;
import app.errors.RepoException;

import java.util.HashSet;
import java.util.Set;

public class DiffResolver {

    private final RepoContext repo;
    private final CommitLoader loader;
    private final GraphLoader snapshotSource;

    public DiffResolver(RepoContext repo, CommitLoader loader, GraphLoader snapshotSource) {
        this.repo = repo;
        this.loader = loader;
        this.snapshotSource = snapshotSource;
    }

    public GraphQuery resolve(GraphQuery query) throws RepoException {
        RefSnapshot sourceSnapshot = snapshotSource.loadGraph(repo);
        RefSnapshot targetSnapshot = query.getBackwardIndex();
        ReferenceDiff diff = ReferenceDiff.compute(sourceSnapshot, targetSnapshot);
        Set startNodes = query.getStartNodes();
        Set related = collectUnresolved(query);
        return new GraphQuery(sourceSnapshot, targetSnapshot, diff, startNodes, related);
    }

    /**
     * Breadth-first from the shelf nodes: a node whose commit now loads gets that info and its
     * dependents join the next round, while a node that loads null is unresolved and goes no
     * further. It ends when a round adds no nodes.
     */
    private Set collectUnresolved(GraphQuery query) throws RepoException {
        Set unresolved = new HashSet();

        Set forwardHints = new HashSet(query.getShelfNodes());
        while (!forwardHints.isEmpty()) {
            Set nextShelfNodes = new HashSet();
            for (DiffNode forwardHint : (Set<DiffNode>) forwardHints) {
                resolveNode(forwardHint, unresolved, nextShelfNodes);
            }
            forwardHints = nextShelfNodes;
        }

        return unresolved;
    }

    private void resolveNode(DiffNode diffNode, Set unresolved, Set shelfNodes) throws RepoException {
        // Shelf and dependent nodes must be CommitGraphNode instances, since setPushedRef is
        // called on them.
        CommitGraphNode graphNode = (CommitGraphNode) diffNode;
        PushedRef dependentCommit = loader.loadCommit(graphNode.getRefName());
        if (dependentCommit == null) {
            unresolved.add(graphNode);
        } else {
            graphNode.setPushedRef(dependentCommit);
            Set unfetched = graphNode.getDependents();
            shelfNodes.addAll(unfetched);
        }
    }

}
