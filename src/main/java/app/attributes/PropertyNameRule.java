package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.List;

import app.errors.RepoException;

/** Add or remove line-sized property definitions on a Walk. */
public class PropertyNameRule extends RuleVisitor {
  private final String propName;
  private final boolean expected;
  private boolean changed;
  private LineFile existing;
  private boolean removeNeeded;
  private RuleFile parentNode;
  private String currentValue;

  /** Create a rule definition with given name and expected value. */
  public static PropertyNameRule create(String base, String propName, boolean value) {
    return new PropertyNameRule(base, propName, value);
  }

  private PropertyNameRule(String base, String propName, boolean value) {
    super(base);
    this.propName = propName;
    this.expected = value;
    // A true value is assumed present until a rule proves otherwise; a false value is written
    // unless one is found.
    this.changed = !value; // as long as we don't know, mark for update
    this.existing = null;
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
  public boolean matchRule(RuleFile entry, IgnoreRuleBase rule) {
    IgnorePattern pattern = rule.getPattern();
    if (pattern == null) {
      // blank lines or comments
      return true;
    }
    boolean wrongName;
    try {
      // A rule applies if it is name-only or anchored at the current directory.
      wrongName = (!pattern.isNameOnly()
          && (!pattern.isParentAnchored() || 
            !normalizeSubpath(pattern.getParentPath()).equals(currentValue)));
    }
    catch (RepoException ce) {
      return true;
    }
    if (!pattern.getName().equals(propName) || wrongName) {
      // pattern not for property
      return true;
    }
    if (existing != null) {
      // An entry to replace was found before; this match
      // decides whether our entry is still needed.
      changed = pattern.isNegated() != expected;
      return false;
    }
    if (!pattern.isNameOnly() && pattern.getName().equals(propName)) {
      // entry anchored at the current directory
      if (pattern.isNegated() != expected) {
        // remove it and write the expected value
        existing = (LineFile)rule;
        this.parentNode = entry;
        changed = !expected;
        removeNeeded = true;
        return true;
      }
      // correct, stop processing
      changed = false;
      return false;
    }
    // The name always matches here, so this is just expected != negated.
    changed = !pattern.getName().equals(propName)
        || expected != pattern.isNegated();
    return false;
  }

  @Override
  public void enterEntry(RuleFile file) {
    // Set correct value and path for current directory.
    currentValue = loadValue(file);
    Check.requireNonNull(currentValue);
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
    // not collecting
  }

  /**
   * Leave a Walk and possibly add a line for our path.
   *
   * @param tree   walk to leave
   */
  @Override
  public void leaveWalk(WalkNode tree) {
    if (removeNeeded) {
      // Removal happens before the early return so a wrong entry goes even when no new line is
      // needed.
      parentNode.getEntries().remove(existing);
    }
    if (!changed) {
      // nothing to do, state is unchanged
      return;
    }
    // Must make or update value
    RuleFile file;
    file = tree.findEntry(basePath);
    if (file == null) {
      // no matching directory, make one
      file = new DirectoryNode("");
      tree.append(file);
    }
    // Reset value if needed, it may have changed with nested rules.
    currentValue = loadValue(file);
    IgnorePattern pattern = new IgnorePattern(
        escapeGlob(currentValue) + "/" + propName, expected, false, false);
    LineFile entry = new LineFile(pattern);
    List entries = file.getEntries();
    entries.add(findMatchIndex(entries, entry, false), entry);
  }

  /**
   * Check if the rule needs to scan subdirectories.
   * @return true
   */
  @Override
  public boolean isCollector() {
    return true;
  }

  private String loadValue(RuleFile file) {
    String value = PathUtils.relativize(file.getName(), basePath);
    if (value == null && basePath.equals(file.getName())) {
      // Allow an empty path for the exact root directory.
      value = "";
    }
    return value;
  }

}
