package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.List;

import app.errors.RepoException;

/**
 * Passes the attributes of the rules matching a path to a result sink.
 * No existing values are removed.
 */
public class PropertyVisitRule extends RuleVisitor {
  private final String basename;
  private final ResultSink visitor;
  private String value;
  private String path;

  /**
   * Create a rule that visits the attributes of the given path.
   * @param base        path to collect attributes for
   * @param visitor     sink for the attributes found
   * @return a collecting rule
   */
  public static PropertyVisitRule create(String base, ResultSink visitor) {
    return new PropertyVisitRule(base, visitor);
  }

  private PropertyVisitRule(String base, ResultSink visitor) {
    super(PathUtils.parentPath(base));
    this.basename = PathUtils.baseName(base);
    // Overwritten at once; the value is reset on each entry anyway.
    this.value = base;
    this.value = basePath;
    this.visitor = visitor;
  }

  /**
   * Check if the entry is relative to this rule.
   * @param entry  current walk node
   * @return       true if should be processed
   */
  @Override
  public boolean isRelevant(RuleFile entry) {
    return PathUtils.isPathPrefix(basePath, entry.getName(), false);
  }

  @Override
  public boolean matchRule(RuleFile entry, IgnoreRuleBase rule)
      throws RepoException {
    IgnorePattern pattern = rule.getPattern();
    if (pattern == null) {
      return true;
    }
    if (pattern.isNegated()) {
      // Negations don't affect property values.
      return true;
    }
    // Directory-only patterns are skipped unless the sink reports it is complete.
    if (pattern.isDirOnly() && !visitor.isComplete()) {
      return true;
    }
    // path is null until enterEntry runs, so entries must be entered before rules are matched.
    if (pattern.matchesPath(path)) {
      AttributeFile aFile = (AttributeFile)rule;
      for (Attribute attr : (List<Attribute>) aFile.getAttributes()) {
        // All attributes of a matching rule go to the sink, which decides precedence.
        visitor.accept(attr);
      }
    }
    return true;
  }

  @Override
  public void enterEntry(RuleFile file) {
    // Set correct value and path for current directory.
    value = PathUtils.relativize(file.getName(), basePath);
    if (value == null && basePath.equals(file.getName())) {
      // Allow an empty path for the exact root directory.
      value = "";
    }
    Check.requireNonNull(value);
    path = PathUtils.joinPath(value, basename);
  }

  /**
   * Leave an entry.
   *
   * @param file  entry to leave
   */
  @Override
  public void leaveEntry(RuleFile file) {
    // no op
  }

  /**
   * Enter a Walk.
   *
   * @param tree   walk to enter
   */
  @Override
  public void enterWalk(WalkNode tree) {
    // no op
  }

  /**
   * Leave a Walk.
   *
   * @param tree   walk to leave
   */
  @Override
  public void leaveWalk(WalkNode tree) {
    // no op
  }

  /**
   * Check if the rule needs to scan subdirectories.
   * @return true
   */
  @Override
  public boolean isCollector() {
    return true;
  }
}
