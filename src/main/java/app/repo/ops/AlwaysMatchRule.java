/*
 * A MatchRule whose two predicates accept every commit pair unconditionally.
 */
package app.repo.ops;

/**
 * ([always], [always])
 */
class AlwaysMatchRule implements MatchRule {
	
	@Override
	public boolean matches(CommitPair commitPair) {
		return true;
	}
	
	@Override
	public boolean matchesReversed(CommitPair commitPair) {
		return true;
	}
}
