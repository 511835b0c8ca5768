/*
 * Wraps one revision of a repository and resolves related data lazily. The parsed RevCommit comes
 * from parseCommit, a BranchLocator comes from the repository's revision index, and a parent
 * CommitNode is built from the first parent. Each is fetched on first use and kept in a field. A
 * null commit stays cached, but a null BranchLocator is looked up again on later calls. Parent
 * queries chain through getParentNode, so a parent tree or parent revision number resolves the
 * parent's own commit and index entry.
 */
package org.tmatesoft.translator.command2;

import app.author.LogOptions;
import app.soldevel.BranchLocator;
import app.soldevel.CommitEntry;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

import org.eclipse.jgit.revwalk.RevCommit;
import app.errors.RepoException;

public class CommitNode {

    private final RepoContext repository;
    private final ObjectRef revision;
    /**
     * Separates "not loaded yet" from "loaded as null", which the commit field alone cannot
     * express.
     */
    private boolean commitLoaded;
    private RevCommit commit;
    private BranchLocator revisionInfo;
    /**
     * Built on first request and reused afterwards.
     */
    private CommitNode parent;

    public CommitNode(RepoContext repository, ObjectRef revision) {
        this.repository = repository;
        this.revision = revision;
        commitLoaded = false;
    }

    public ObjectRef getRevision() {
        return revision;
    }

    /**
     * Follows only the first parent. A commit with no parents gives null.
     */
    public ObjectRef getParentRevision()
            throws RepoException {
        if(loadCommit().getParentCount() == 0) {
            return null;
        } else {
            return ObjectRef.wrap(loadCommit().getParent(0));
        }
    }

    public ObjectRef getTreeRevision()
            throws RepoException {
        // A null revision makes fetchCommit return null, so the tree is null too.
        if(loadCommit() == null) {
            return null;
        } else {
            return ObjectRef.wrap(loadCommit().getTree());
        }
    }

    public ObjectRef getParentTreeRevision()
            throws RepoException {
        // Example: for a root commit the parent node is built with a null revision, its commit
        // loads as null, and this returns null through getTreeRevision.
        if(getParentNode() == null) {
            return null;
        } else {
            return getParentNode().getTreeRevision();
        }
    }

    /**
     * Uses this node's own BranchLocator, not the parent's, to find the remote entry matching its
     * repo root. Returns null when either lookup finds nothing.
     */
    public Branch getParentCommitInfo()
            throws RepoException {
        BranchLocator revisionInfo = loadRevisionInfo();
        if(revisionInfo == null) {
            return null;
        }
        CommitEntry commitInfo = getRepository().findMatchingRemote(revisionInfo.getRepoRoot());
        if(commitInfo == null) {
            return null;
        } else {
            return commitInfo.getInfo();
        }
    }

    /**
     * Gives the index entry's minimal revision, or -1 when the node has no index entry.
     */
    public long getRevisionNumber()
            throws RepoException {
        BranchLocator revisionInfo = loadRevisionInfo();
        if(revisionInfo == null) {
            return -1L;
        } else {
            return revisionInfo.getMinimalRevision();
        }
    }

    /**
     * For a root commit the parent node has a null revision, findRevisionInfo returns null for it,
     * and this returns -1.
     */
    public long getParentRevisionNumber()
            throws RepoException {
        if(getParentNode() == null) {
            return -1L;
        } else {
            return getParentNode().getRevisionNumber();
        }
    }

    public String getMessage()
            throws RepoException {
        return loadCommit().getFullMessage();
    }

    public String getAuthor(LogOptions authorInfo)
            throws RepoException {
        return authorInfo.getName(loadCommit().getAuthorIdent());
    }

    public CommitNode getParentNode()
            throws RepoException {
        // createParentNode always builds an object, so later calls reuse the cached parent.
        if(parent == null) {
            parent = createParentNode();
        }
        return parent;
    }

    /**
     * Gives the parent node's getParentCommitInfo, which is the remote entry found from the
     * parent's own index entry.
     */
    public Branch getParentResult()
            throws RepoException {
        if(getParentNode() == null) {
            return null;
        } else {
            return getParentNode().getParentCommitInfo();
        }
    }

    private RepoContext getRepository() {
        return repository;
    }

    private ObjectRef getCurrentRevision() {
        return revision;
    }

    private CommitNode createParentNode()
            throws RepoException {
        return new CommitNode(getRepository(), getParentRevision());
    }

    private BranchLocator loadRevisionInfo()
            throws RepoException {
        // A null result is not remembered, so a missing index entry is looked up again on every
        // call, unlike loadCommit.
        if(revisionInfo == null) {
            revisionInfo = findRevisionInfo();
        }
        return revisionInfo;
    }

    private BranchLocator findRevisionInfo()
            throws RepoException {
        ObjectRef currentRevision = getCurrentRevision();
        if(currentRevision == null) {
            return null;
        } else {
            return repository.getRevisionIndex().loadCommit(currentRevision);
        }
    }

    // The commit is parsed lazily once; a null result is remembered too.
    private RevCommit loadCommit()
            throws RepoException {
        if(!commitLoaded) {
            commitLoaded = true;
            commit = fetchCommit();
        }
        return commit;
    }

    private RevCommit fetchCommit()
            throws RepoException {
        if(getCurrentRevision() == null) {
            return null;
        } else {
            return getRepository().parseCommit(getCurrentRevision());
        }
    }
}
