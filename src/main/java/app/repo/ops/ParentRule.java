/*
 * Forward matching always succeeds; reverse matching fails only when the first record is present
 * and the second is missing.
 */
package app.repo.ops;

class ParentRule implements MatchRule {
	
	@Override
	public boolean matches(CommitPair commitPair) {
		return ALWAYS.matches(commitPair);
	}
	
	@Override
	public boolean matchesReversed(CommitPair commitPair) {
		SubmoduleRecord s0 = commitPair.getEntry(0);		
		SubmoduleRecord s1 = commitPair.getEntry(1);
		return s0.isMissing() || !s1.isMissing();
	}
}
