/*
 * Reports two submodule records as differing when state, active flag, missing flag or commit
 * differ. Commits compare null-safely, so one null commit counts as a change and two nulls do not.
 * The reverse check always accepts.
 */
package app.repo.ops;

import app.soldevel.Check;

class MetadataChangeRule implements MatchRule {

	@Override
	public boolean matches(CommitPair commitPair) {
		Check.requireEqualInts(2, commitPair.getCount());
		SubmoduleRecord s0 = commitPair.getEntry(0);
		SubmoduleRecord s1 = commitPair.getEntry(1);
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
