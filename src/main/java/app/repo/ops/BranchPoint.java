package app.repo.ops;

/**
 * A point on a branch: the branch and the number of commits below its tip.
 */
public class BranchPoint {
    private final BranchName branch;
    private final int offset;

    public BranchPoint(BranchName branch, int offset) {
        this.branch = branch;
        this.offset = offset;
    }

    public BranchName getBranch() {
        return branch;
    }

    /**
     * 0 is the tip itself, and 1 is the commit below it.
     */
    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BranchPoint)) {
            return false;
        }
        BranchPoint other = (BranchPoint) o;
        // branch must not be null, or equals and hashCode throw.
        return branch.equals(other.branch) && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // Example: a branch hash of 7 at offset 2 gives 7 * 31 + 2 = 219.
        return branch.hashCode() * 31 + offset;
    }
}
