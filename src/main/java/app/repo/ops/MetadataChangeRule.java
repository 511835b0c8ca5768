package app.repo.ops;

import app.soldevel.Check;

/**
 * Same comparison as ContentChangeRule, but a null commit goes into the commit comparison instead
 * of matching at once.
 */
class MetadataChangeRule implements MatchRule {

	@Override
	public boolean matches(CommitPair commitPair) {
		Check.requireEqualInts(2, commitPair.size());
		SubmoduleRecord s0 = commitPair.get(0);
		SubmoduleRecord s1 = commitPair.get(1);
		return (s0.getState().getMode() != s1.getState().getMode() ||
				s0.getState().getKind() != s1.getState().getKind() ||
				s0.isActive() != s1.isActive() ||
				s0.isAvailable() != s1.isAvailable() ||
				!org.a.a.a.b.a(s0.getCommit(), s1.getCommit()));
	}

	@Override
	public boolean matchesReversed(CommitPair commitPair) {
		return true;
	}
}
