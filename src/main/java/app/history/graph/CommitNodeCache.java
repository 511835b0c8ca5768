/*
 * Interns CommitNode objects by commit id, so repeated lookups share one node and its loaded
 * parents. Nodes are created in three ways: from a parsed RevCommit, from a bare id whose parents
 * load later through getParentNodes, or from a branch name resolved through the repository and a
 * RevWalk. The cache is a plain HashMap written by store and read by lookup, and nothing is ever
 * removed from it.
 */
package app.history.graph;

import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

public class CommitNodeCache {
    private final RepoContext repository;
    private final Map nodes;

    public CommitNodeCache(RepoContext repository) {
        this.repository = repository;
        nodes = new HashMap();
    }

    public CommitNode forCommit(RevCommit commit) {
        ObjectRef commitId = ObjectRef.wrap(commit.copy());
        // The lookup is by id, so a node first created from a bare id is returned unchanged and
        // keeps loading its parents lazily.
        CommitNode node = lookup(commitId);
        if (node != null)
            return node;

        return cacheNode(new CommitNode(this, commit));
    }

    private CommitNode cacheNode(CommitNode node) {
        store(node);
        return node;
    }

    public CommitNode forBranch(BranchName branch)
            throws RepoException {
        ObjectRef branchId = repository.resolveBlob(branch);
        RevWalk walk = new RevWalk(repository.getRepository());
        CommitNode commitnode;
        try {
            RevObject object = walk.parseAny(branchId.getObjectId());
            commitnode = resolveObject(walk, object);
        } catch (MissingObjectException e) {
            throw RepoException.wrap(e);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            // The walk is released whether parsing succeeded or threw.
            walk.release();
        }
        return commitnode;
    }

    private CommitNode resolveObject(RevWalk walk, RevObject object)
            throws IOException {
        CommitNode commitnode;
        // Annotated tags are followed recursively until a commit is reached. Any other object type
        // yields null, which BranchCommitSelector turns into an empty slice.
        switch (object.getType()) {
            case Constants.OBJ_COMMIT:
                // The body must be parsed before the commit's parents or the tag's target can be
                // read.
                walk.parseBody(object);
                commitnode = forCommit((RevCommit) object);
                break;

            case Constants.OBJ_TAG:
                walk.parseBody(object);
                commitnode = resolveObject(walk, ((RevTag) object).getObject());
                break;

            default:
                commitnode = null;
                break;
        }
        return commitnode;
    }

    public CommitNode forCommitId(ObjectRef commitId) {
        CommitNode node = lookup(commitId);
        if (node != null)
            return node;

        return cacheNode(new CommitNode(this, commitId));
    }

    private CommitNode lookup(ObjectRef commitId) {
        return (CommitNode) nodes.get(commitId);
    }

    private void store(CommitNode node) {
        nodes.put(node.getCommitId(), node);
    }

    /**
     * Parses the commit from the repository on every call. The result is kept only in the calling
     * CommitNode's parents field, and the parents themselves come back as cached nodes.
     */
    public List getParentNodes(ObjectRef commitId)
            throws RepoException {
        RevCommit commit = repository.parseCommit(commitId);
        if (commit.getParentCount() == 0)
            return Collections.emptyList();

        List parents = new ArrayList(commit.getParentCount());
        RevCommit arr$[] = commit.getParents();
        int len$ = arr$.length;
        for (int i$ = 0; i$ < len$; i$++) {
            RevCommit parent = arr$[i$];
            ObjectRef oid = ObjectRef.wrap(parent.copy());
            parents.add(forCommitId(oid));
        }

        // Both this list and the empty list for a root commit are read-only.
        return Collections.unmodifiableList(parents);
    }
}
