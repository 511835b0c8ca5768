package app.attributes;

import app.soldevel.Check;
import app.soldevel.PathUtils;

import java.util.List;
import org.apache.commons.lang.ObjectUtils;

/** Rule that sets or removes an attribute for a path on a Walk. */
public class PropertyRule extends RuleVisitor {
  private final String basename;
  private final Attribute attribute;
  private String value;
  private String path;
  private AttributeFile targetFile;
  private AttributeFile matchedFile;
  private boolean removed;
  private RuleFile parentNode;
  private int matchIndex;
  private boolean created;
  // set once an entry for the attribute's key was seen
  private boolean matchedAny;
  private boolean modified;
  private boolean recursive;

  /**
   * Create a rule definition with given attribute name and value.
   * @param base        base directory for the rule
   * @param attribute   attribute name and value
   * @return a collecting rule
   */
  public static PropertyRule create(String base, Attribute attribute) {
    // Rules made this way apply to subdirectories as well.
    return create(base, attribute, true);
  }

  /**
   * Create a rule definition with given attribute name and value.
   * @param base        base directory for the rule
   * @param attribute   attribute name and value
   * @param recursive   recursively apply rule to subdirectories
   * @return a collecting rule
   */
  public static PropertyRule create(String base, Attribute attribute, boolean recursive) {
    return new PropertyRule(base, attribute, recursive);
  }

  private PropertyRule(String base, Attribute attribute, boolean recursive) {
    // The rule is anchored at the parent directory and the last name is matched below it.
    super(PathUtils.parentPath(base));
    this.attribute = attribute;
    this.basename = PathUtils.baseName(base);
    this.path = base;
    // The value starts as the parent path and is replaced with a relative path on each entered
    // entry.
    this.value = basePath;
    this.targetFile = null;
    this.created = false;
    this.matchedAny = false;
    this.modified = false;
    this.matchedFile = null;
    this.removed = false;
    this.matchIndex = -1;
    this.recursive = recursive;
  }

  /**
   * Check if the entry is relative to this rule.
   * @param entry  current walk node
   * @return       true if should be processed
   */
  @Override
  public boolean isRelevant(RuleFile entry) {
    // Only entries at or below the parent directory are visited.
    return PathUtils.isPathPrefix(basePath, entry.getName(), false);
  }

  @Override
  public boolean matchRule(RuleFile entry, IgnoreRuleBase rule) {
    IgnorePattern pattern = rule.getPattern();
    if (pattern == null) {
      // blank lines or comments
      return true;
    }
    if (pattern.isNegated()) {
      // Negations don't affect property values.
      return true;
    }
    // Once a key was seen with no remembered entry, later non-matching rules end the search.
    if (!pattern.matchesPath(path)) {
      if (matchedAny && matchedFile == null) {
        return false;
      }
      return true;
    }
    // Found a rule to match the file we're looking for.
    boolean isAnchored = pattern.isAnchoredPath();
    // The first matching rule decides where a new attribute goes: the anchored rule itself, or a
    // new line for our path.
    if (targetFile == null) {
      if (isAnchored) {
        // Use last file with matching rules for setting here.
        targetFile = (AttributeFile)rule;
      }
      else {
        // create a point to add to later on
        IgnorePattern newPattern = new IgnorePattern(
            escapeGlob(path), false, false, false);
        targetFile = new AttributeFile(newPattern);
        created = true;
      }
    }
    // The cast assumes every rule offered to this rule is an AttributeFile.
    AttributeFile attrFile = (AttributeFile)rule;
    List attrs = attrFile.getAttributes();
    for (int i = 0; i < attrs.size(); i++) {
      Attribute curr = (Attribute)attrs.get(i);
      if (!attribute.getKey().equals(curr.getKey())) {
        continue;
      }
      matchedAny = true;
      // A second, earlier rule sets the same key: the remembered later entry is updated or dropped
      // now, and the search ends.
      if (matchedFile != null) {
        // replace matching rule
        modified = true;
        if (ObjectUtils.equals(curr.getValue(),
            attribute.getValue())) {
          // Same value as ours, the remembered entry is obsolete.
          matchedFile.getAttributes().remove(matchIndex);
          // A line without attributes is removed from its parent when the walk ends.
          if (matchedFile.getAttributes().size() == 0) {
            removed = true;
          }
        }
        else {
          matchedFile.getAttributes().set(matchIndex, attribute);
        }
        matchedFile.reset();
        return false;
      }
      // A differing value on an anchored rule is remembered so it can be changed at walk end;
      // otherwise the attribute goes to the target line.
      if (!ObjectUtils.equals(attribute.getValue(),
            curr.getValue())) {
        if (isAnchored) {
          // Remember the entry to update when leaving the walk.
          matchedFile = attrFile;
          parentNode = entry;
          matchIndex = i;
          return true;
        }
        else {
          targetFile.getAttributes().add(attribute);
          targetFile.reset();
        }
        return false;
      }
      // The matched rule already holds our value, so nothing changes.
      return false;
    }
    // No entry for the key in this rule.
    if (!matchedAny || matchedFile != null) {
      return true;
    }
    return false;
  }

  @Override
  public void enterEntry(RuleFile file) {
    // Set correct value and path for current directory.
    loadValue(file);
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
   * Leave a Walk, update the remembered entry and possibly
   * add a line for our path.
   *
   * @param tree   walk to leave
   */
  @Override
  public void leaveWalk(WalkNode tree) {
    // Update or remove the remembered entry.
    if (matchedFile != null) {
      // No earlier rule touched the key, so our value overwrites the remembered entry, or a null
      // value removes it.
      if (!modified) {
        // Set state of found attribute.
        if (attribute.getValue() != null) {
          matchedFile.getAttributes().set(matchIndex, attribute);
          matchedFile.reset();
        }
        else {
          matchedFile.getAttributes().remove(matchIndex);
          matchedFile.reset();
          if (matchedFile.getAttributes().size() == 0) {
            removed = true;
          }
        }
      }
    }
    if (removed) {
      // parentNode was set together with matchedFile, so it is present whenever removed is true.
      parentNode.getEntries().remove(matchedFile);
    }
    // A new line is written only if no anchored rule was found to edit.
    if (targetFile == null || created) {
      // Didn't find a matching rule or file,
      // create manually in case we have content.
      RuleFile file;
      file = tree.findEntry(basePath);
      if (file == null) {
        // no matching directory, make one
        file = new FileNode("");
        tree.append(file);
      }
      // reset value if needed
      loadValue(file);
      if (targetFile == null) {
        // no applicable rules
        if (attribute.getValue() == null) {
          // unsetting no value
          return;
        }
        IgnorePattern unsetPattern = new IgnorePattern(
            escapeGlob(path), false, false, false);
        targetFile = new AttributeFile(unsetPattern);
        targetFile.getAttributes().add(attribute);
        targetFile.reset();
      }
      else if (!matchedAny && attribute.getValue() != null) {
        // Didn't find any matches, add to empty file.
        targetFile.getAttributes().add(attribute);
        targetFile.reset();
      }
      // An empty line is never added; this happens when a null value meets a created target.
      if (targetFile.getAttributes().size() > 0) {
        // add the rule if it has attributes
        List entries = file.getEntries();
        // findMatchIndex chooses the position; the true flag is passed as is.
        entries.add(findMatchIndex(entries, targetFile, true), targetFile);
      }
    }
    else {
      // We found an existing attribute file, no need to add one.
      if (!matchedAny && attribute.getValue() != null ) {
        targetFile.getAttributes().add(attribute);
        targetFile.reset();
      }
    }
  }

  /**
   * Check if the rule needs to scan subdirectories.
   * @return true
   */
  @Override
  public boolean isCollector() {
    return true;
  }

  private void loadValue(RuleFile file) {
    value = PathUtils.relativize(file.getName(), basePath);
    // relativize gives null for the base directory itself, which maps to an empty relative path.
    if (value == null && basePath.equals(file.getName())) {
      // Allow an empty path for the exact root directory.
      value = "";
    }
    // Fails for entries that lie outside the base path.
    Check.requireNonNull(value);
    path = PathUtils.joinPath(value, basename);
  }
}
