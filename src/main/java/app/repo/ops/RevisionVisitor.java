package app.repo.ops;

import java.util.List;

import app.attributes.IgnoreFormat;
import app.attributes.RuleFile;

import app.errors.CancelException;

/**
 * Visits a commit together with its old and new rule files.
 */
public interface RevisionVisitor {
	/**
	 * This visitor ignores every visit.
	 */
	static final RevisionVisitor NOOP = new NoopPatternListener();

	static final RevisionVisitor REJECTING = new RejectingPatternListener(); 

	/**
	 * Called once per commit, with the rule files before and after that commit and the entries
	 * scheduled for removal and addition.
	 */
	void visit(ObjectRef commit, IgnoreFormat ignoreFormat, RuleFile oldRuleFile, RuleFile newRuleFile, List scheduledToRemove, List scheduledToAdd) throws CancelException;
}
