/*
 * Pattern-change visitor that ignores every call, so rule changes pass with no action.
 */
package app.repo.ops;

import java.util.List;

import app.attributes.IgnoreFormat;
import app.attributes.RuleFile;

class NoopPatternListener implements RevisionVisitor {
  public void visit(ObjectRef commitId, IgnoreFormat format,
      RuleFile oldPattern, RuleFile newPattern, List removedRules, List addedRules) {
  }
}
