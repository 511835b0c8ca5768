/*
 * Records what a first-parent walk back from one start commit learns about the nearest commit that
 * carries revision-index metadata. When the CommitWalker from open() reaches that commit, it calls
 * setMetadata and setCommit here, so commit, metadata, branch and remote stay null until
 * countCommits or fetchCommit drives the walk that far. Without such a commit, resolveRemote can
 * fill branch and remote from the trunk of the single configured remote. checkFetched and
 * requireRemote fail unless one of these paths has set both.
 */
package app.soldevel;

import app.svn.log.CommitCursor;
import app.svn.log.CommitHistory;
import app.svn.log.ListCursor;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.SvnUrl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

public class BranchSyncState implements CommitHistory {
    private final ObjectRef commitId;
    private final RepoContext repoContext;
    private RevCommit commit;
    private BranchLocator metadata;
    private Branch branch;
    private BranchEntry remote;
    /**
     * Set only by resolveRemote; while null, getRemoteInfo falls back to the metadata's repository
     * root.
     */
    private SvnUrl remoteInfo;

    public BranchSyncState(RepoContext repoContext, ObjectRef commitId) {
        this.repoContext = repoContext;
        this.commitId = commitId;
    }

    public CommitCursor open() {
        RevCommit commit;
        try {
            commit = this.repoContext.parseCommit(this.commitId);
        } catch (RepoException e) {
            // An unparseable start commit yields an empty cursor, so countCommits returns 0 and
            // commit stays null.
            return new ListCursor(Collections.emptyList().iterator());
        }
        return new CommitWalker(this, this.repoContext, commit);
    }

    public RevCommit getCommit() {
        return commit;
    }

    public void setCommit(RevCommit commit) {
        this.commit = commit;
    }

    public void setMetadata(BranchLocator metadata) throws RepoException {
        this.metadata = metadata;
        // metadata is assigned before this lookup, so it stays set even when the exception below
        // is thrown, while branch and remote keep their old values.
        CommitEntry commitEntry = repoContext.findRemoteFor(metadata);

        if (commitEntry == null) {
            throw new RepoException("Metadata url " +
                    metadata.getRepoRoot() + " doesn't correspond to any remote");
        }

        this.remote = commitEntry.getRepo();
        this.branch = commitEntry.getInfo();
    }

    public Branch getBranch() {
        return branch;
    }

    public BranchEntry getRemote() {
        return remote;
    }

    public BranchEntry requireRemote() throws RepoException {
        checkFetched();
        return remote;
    }

    public long getRevision() {
        Check.requireNonNull(metadata);
        return metadata.getMinimalRevision();
    }

    public boolean hasNoCommit() {
        return commit == null;
    }

    public SvnUrl getRemoteInfo() {
        if (remoteInfo != null) {
            return remoteInfo;
        }
        Check.requireNonNull(metadata);
        return metadata.getRepoRoot();
    }

    public RevCommit fetchCommit() throws RepoException {
        // walking the history records the first commit that has metadata
        countCommits();
        return commit;
    }

    /**
     * Each call starts a fresh walk from commitId and counts only the commits before the first one
     * with metadata. For example, with C3, its parent C2 and C2's parent C1, where only C1 has
     * metadata, the result is 2 and commit becomes C1.
     */
    public int countCommits() throws RepoException {
        int count = 0;
        CommitCursor cursor = open();
        while (cursor.hasNext()) {
            cursor.next();
            ++count;
        }
        return count;
    }

    public void checkFetched() throws RepoException {
        if (branch != null && remote != null) {
            return;
        }
        throw new RepoException("The repository at " + repoContext.getWorkingCopy().getGitDir() +
                " has no fetched commit or its signature doesn't correspond to any remote");
    }

    public boolean resolveRemote() throws ConfigException {
        if (branch != null && remote != null) {
            return true;
        }

        Collection remotes = repoContext.getSvnLayout().getRemotes();

        // Zero remotes and several remotes are both ambiguous, so a warning is logged and nothing
        // is set.
        if (remotes.size() != 1) {
            Check.getLogger().warn("The repository at " + repoContext.getWorkingCopy().getGitDir() +
                    " has no fetched commit and it's impossible to select a correct remote");
            return false;
        }

        Iterator iterator = remotes.iterator();
        Check.check(iterator.hasNext());
        remote = (BranchEntry) iterator.next();
        if (remote == null) {
            return false;
        }
        branch = remote.getBranchConfig().getTrunk();
        // With a null trunk, remote is already assigned but branch stays null, so checkFetched
        // still fails.
        if (branch == null) {
            return false;
        }
        remoteInfo = remote.getEffectiveUrl().appendPath(branch.getPath(), false);

        return true;
    }
}
