package app.repo.ops;

/**
 * Target branch spec and remote of a ref to push.
 *
 */
class TrackingPair
{
    final Branch target;
    final EntryKind remote;

    /**
     * Built by prepareBranches and pushTag, and read by mapBranch.
     */
    TrackingPair(Branch path, EntryKind remote)
    {
        target = path;
        this.remote = remote;
    }
}
