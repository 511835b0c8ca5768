/*
 * Matches forward when either record lacks a commit, and otherwise defers to the METADATA rule;
 * the reverse check fails only when the first record is present and the second is missing.
 */
package app.repo.ops;

/**
 * Compares metadata only when both records have a commit.
 */
class BranchPairRule implements MatchRule {
	
	@Override
	public boolean matches(CommitPair commitPair) {
		SubmoduleRecord s0 = commitPair.getEntry(0);
		SubmoduleRecord s1 = commitPair.getEntry(1);
		if (s0.getCommit() == null || s1.getCommit() == null) {
			return true;
		}
		return METADATA.matches(commitPair);
	}
	
	@Override
	public boolean matchesReversed(CommitPair commitPair) {
		SubmoduleRecord s0 = commitPair.getEntry(0);		
		SubmoduleRecord s1 = commitPair.getEntry(1);
		return s0.isMissing() || !s1.isMissing();
	}
}
