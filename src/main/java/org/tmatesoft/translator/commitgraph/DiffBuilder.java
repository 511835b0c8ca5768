/*
 * Loads the current source snapshot, diffs it against a fixed target snapshot and walks the
 * commits between them with a CommitIterator. buildDiff gathers the traversed commits into a
 * GraphQuery, separating nodes on target refs and nodes with a pushed ancestor; walkCommits
 * instead streams nodes to a visitor up to a limit. Both dispose the iterator in finally and wrap
 * IOException as RepoException.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.RepoContext;
import app.repo.ops.ProgressMonitor;
import app.errors.CancelException;
import app.errors.RepoException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiffBuilder {

    private final RepoContext repo;
    private final CommitLoader loader;
    private final List filters;
    private final RefSnapshot targetSnapshot;
    private final GraphLoader snapshotSource;

    public DiffBuilder(RepoContext repo, CommitLoader loader, List filters, RefSnapshot targetSnapshot, GraphLoader snapshotSource) {
        this.repo = repo;
        this.loader = loader;
        this.filters = filters;
        this.targetSnapshot = targetSnapshot;
        this.snapshotSource = snapshotSource;
    }

    public GraphQuery buildDiff(ProgressMonitor monitor) throws RepoException {
        monitor = monitor == null ? ProgressMonitor.DEFAULT : monitor;
        // The source side is read fresh on each call, while the target snapshot stays as given at
        // construction.
        RefSnapshot sourceSnapshot = snapshotSource.loadGraph(repo);
        ReferenceDiff diff = ReferenceDiff.compute(sourceSnapshot, targetSnapshot);

        CommitIterator iterator = null;
        try {
            iterator = new CommitIterator(repo, loader, filters, targetSnapshot, sourceSnapshot, diff);
            Set startNodes = new HashSet(targetSnapshot.getRefNames().size());
            Set related = new HashSet();
            monitor.checkCanceled();
            collectChanges(iterator, targetSnapshot, startNodes, related, monitor);
            return new GraphQuery(sourceSnapshot, targetSnapshot, diff, startNodes, related);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            if (iterator != null) {
                iterator.dispose();
            }
        }
    }

    /**
     * Builds a node for each traversed commit and hands its ref and pushed info to the visitor;
     * with a null visitor it only walks. It stops when the iterator is exhausted or the count
     * passes limit.
     */
    public void walkCommits(int limit, CommitVisitor visitor) throws RepoException {
        RefSnapshot sourceSnapshot = snapshotSource.loadGraph(repo);
        ReferenceDiff diff = ReferenceDiff.compute(sourceSnapshot, targetSnapshot);

        int count = 0;

        CommitIterator iterator = null;
        try {
            iterator = new CommitIterator(repo, loader, filters, targetSnapshot, sourceSnapshot, diff);
            while (true) {
                CommitNodeBuilder traversed = iterator.next();
                if (traversed == null) {
                    break;
                }
                CommitGraphNode graphNode = traversed.build(targetSnapshot, filters);
                if (visitor != null) {
                    visitor.visit(graphNode.getRefName(), graphNode.getCommitInfo());
                }
                if (++count > limit) {
                    break;
                }
            }
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            if (iterator != null) {
                iterator.dispose();
            }
        }
    }

    /**
     * Drains the iterator, building each commit into a CommitGraphNode against the snapshot and
     * filters. A node whose ref is a key of the snapshot becomes a start node, and a node with a
     * pushed ancestor goes into related; one node can land in both sets.
     */
    private void collectChanges(CommitIterator iterator, RefSnapshot snapshot, Set startNodes, Set related, ProgressMonitor monitor) throws CancelException, IOException {
        long count = 0;
        while (true) {

            monitor.checkCanceled();
            CommitNodeBuilder traversed = iterator.next();
            if (traversed == null) {
                break;
            }

            CommitGraphNode graphNode = traversed.build(snapshot, filters);

            if (snapshot.getRefNames().contains(graphNode.getRefName())) {
                startNodes.add(graphNode);
            }
            if (traversed.hasPushedAncestor()) {
                related.add(graphNode);
            }
            ++count;
        }
        // Reports once after the walk, with the total commit count as the message argument.
        monitor.report(-1L, "", false, CommitDiffTask.BUILT_DIFF_MESSAGE, count);
    }

}
