/*
 * Immutable pair of a BranchEntry and its Branch info, returned by findRemoteFor when the metadata
 * storage checks a commit.
 */
package app.soldevel;

import app.repo.ops.Branch;

public class CommitEntry {
    private final BranchEntry repo;
    private final Branch info;

    public CommitEntry(BranchEntry repo, Branch info) {
        this.repo = repo;
        this.info = info;
    }

    public BranchEntry getRepo() {
        return repo;
    }

    public Branch getInfo() {
        return info;
    }
}
