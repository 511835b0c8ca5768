/*
 * Two-way predicate over a CommitPair, with one shared instance of each rule exposed as a
 * constant; none of the shown rules has fields.
 */
package app.repo.ops;

public interface MatchRule {
	static final MatchRule ALWAYS = new AlwaysMatchRule();
	
	static final MatchRule METADATA = new MetadataChangeRule();
	
	static final MatchRule CONTENT = new ContentChangeRule();

	static final MatchRule BRANCH_PAIR = new BranchPairRule();	
	
	static final MatchRule PARENT = new ParentRule();

	boolean matches(CommitPair commitPair);
	
	boolean matchesReversed(CommitPair commitPair);
}
