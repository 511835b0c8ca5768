/*
 * Answers commit-info lookups from a local node cache first and falls back to the wrapped provider
 * when the cache has no entry for the key. The cache changes only through registerAll; a lookup
 * never adds to it.
 */
package org.tmatesoft.translator.change;

import java.util.Set;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.commitgraph.CommitInfoProvider;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.NodeInfo;

public class CachingNodeResolver implements CommitInfoProvider {

    private final CommitInfoProvider svnDelegate;

    private final NodeCache cache;

    public CachingNodeResolver(CommitInfoProvider svnDelegate) {
        this.svnDelegate = svnDelegate;
        this.cache = new NodeCache();
    }

    /**
     * The cache is keyed by the changed node's ref name, so a node registered under that ref is
     * returned without asking the delegate.
     */
    public NodeInfo getCommitInfo(DiffNode changedRef) throws RepoException {
        NodeInfo node = cache.get(changedRef.getRefName());
        if (node == null) {
            node = svnDelegate.getCommitInfo(changedRef);
        }
        return node;
    }

    public NodeInfo loadCommitInfo(ObjectRef ref) throws RepoException {
        NodeInfo node = cache.get(ref);
        if (node == null) {
            node = svnDelegate.loadCommitInfo(ref);
        }
        return node;
    }

    public void registerAll(Set nodes) {
        cache.addAll(nodes);
    }
}
