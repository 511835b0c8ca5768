package org.tmatesoft.translator.change;

import java.util.Set;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.model.ChangedRef;
import org.tmatesoft.translator.model.NodeInfo;
import org.tmatesoft.translator.model.NodeResolver;
import org.tmatesoft.translator.model.SvnRepository;

/**
 * Looks up nodes in a local cache first and asks the repository only on a miss.
 */
public class CachingNodeResolver implements NodeResolver {

    private final SvnRepository svnDelegate;

    private final NodeCache cache;

    public CachingNodeResolver(SvnRepository svnDelegate) {
        this.svnDelegate = svnDelegate;
        this.cache = new NodeCache();
    }

    public NodeInfo findNode(ChangedRef changedRef) throws RepoException {
        NodeInfo node = cache.get(changedRef.getRef());
        // A miss is not stored back into the cache, so only nodes passed to registerAll are ever
        // cached.
        if (node == null) {
            node = svnDelegate.findNode(changedRef);
        }
        return node;
    }

    public NodeInfo findNodeByRef(ObjectRef ref) throws RepoException {
        NodeInfo node = cache.get(ref);
        if (node == null) {
            node = svnDelegate.findNodeByRef(ref);
        }
        return node;
    }

    /**
     * Adds the given nodes to the cache so later lookups by their refs skip the repository.
     */
    public void registerAll(Set nodes) {
        cache.addAll(nodes);
    }
}
