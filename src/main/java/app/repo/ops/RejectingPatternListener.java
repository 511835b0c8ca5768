/*
 * Pattern-change visitor that throws CancelException on every visit, so no reported pattern change
 * is ever accepted.
 */
package app.repo.ops;

import java.util.List;

import app.attributes.IgnoreFormat;
import app.attributes.RuleFile;
import app.errors.CancelException;

class RejectingPatternListener implements RevisionVisitor {
  public void visit(ObjectRef commitId, IgnoreFormat format,
      RuleFile oldPattern, RuleFile newPattern, List removedRules, List addedRules)
      throws CancelException {
    throw new CancelException("Recursive pattern changes are not allowed");
  }
}
