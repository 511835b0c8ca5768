/*
 * Reports a pair of exactly two submodule records as changed when either record has no commit, or
 * when their state, active flag, missing flag or commit differ; the reverse check always accepts.
 */
package app.repo.ops;

import app.soldevel.Check;

class ContentChangeRule implements MatchRule {

	@Override
	public boolean matches(CommitPair commitPair) {
		Check.requireEqualInts(2, commitPair.getCount());
		SubmoduleRecord s0 = commitPair.getEntry(0);
		SubmoduleRecord s1 = commitPair.getEntry(1);
		if (s0.getCommit() == null) {
			return true;
		}
		if (s1.getCommit() == null) {
			return true;
		}
		return (s0.getState() != s1.getState() ||
				s0.isActive() != s1.isActive() ||
				s0.isMissing() != s1.isMissing() ||
				!org.apache.commons.lang.ObjectUtils.equals(s0.getCommit(), s1.getCommit()));
		
	}
	
	@Override
	public boolean matchesReversed(CommitPair commitPair) {
		return true;
	}
}
