package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.ArrayList;
import java.util.List;

import app.errors.ConfigException;

/** Collects and removes the rules anchored to the given path. */
public class CollectingRule extends RuleVisitor {
  private final List children = new ArrayList();
  private String name;

  /** Create a collecting rule. */
  public static CollectingRule create(String base) {
    return new CollectingRule(base);
  }

  private CollectingRule(String base) {
    super(base);
    this.name = base;
  }

  /**
   * Check if the entry is relevant.
   * @param entry  current walk node
   * @return       true
   */
  @Override
  public boolean isRelevant(RuleFile entry) {
    return true;
  }

  /**
   * Tell this rule a match was found.
   * @param entry    entry holding the rule
   * @param rule     matching rule
   * @return true to continue
   */
  @Override
  public boolean matchRule(RuleFile entry, IgnoreRuleBase rule) {
    IgnorePattern pattern = rule.getPattern();
    if (pattern == null) {
      // no pattern, no deletion
      return true;
    }
    try {
      // Only rules anchored under the collected path are marked for removal.
      if (pattern.isParentAnchored()) {
        String anchor = normalizeSubpath(pattern.getParentPath());
        if (PathUtils.isPathPrefix(anchor, name, false)) {
          children.add(rule);
        }
      }
      return true;
    }
    catch (ConfigException re) {
      // An unreadable anchor is skipped rather than stopping the walk.
      return true;
    }
  }

  @Override
  public void enterEntry(RuleFile entry) {
    name = PathUtils.relativize(entry.getName(), basePath);
    if (name == null && basePath.equals(entry.getName())) {
      // Allow an empty path for the exact root directory.
      name = "";
    }
    Check.requireNonNull(name);
  }

  @Override
  public void leaveEntry(RuleFile entry) {
    // Removal waits until leaving the entry so its list is not changed during iteration.
    entry.getEntries().removeAll(children);
    children.clear();
  }

  /**
   * Enter a Walk for further processing.
   * @param tree   a walk tree to enter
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
}
