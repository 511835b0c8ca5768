package app.attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** File containing attribute lines. */
public class AttributeFile extends IgnoreRuleBase {
  /** Current attributes without path pattern. */
  private final List attributes;

  /**
   * Create an uninitialized object.
   */
  public AttributeFile() {
    this.attributes = new ArrayList();
  }

  /**
   * Default constructor parsing a line of text.
   * @param text Text to parse
   */
  public AttributeFile(String text) {
    this();
    setText(text);
  }

  /**
   * Alternative constructor wrapping a pattern into a rule.
   * @param pattern   pattern to use
   */
  public AttributeFile(IgnorePattern pattern) {
    // The pattern is ready, so construct text next
    super(pattern);
    // Text is taken from the pattern; attributes are added later, followed by reset.
    this.text = pattern.toString();
    this.attributes = new ArrayList();
  }

  /**
   * Parse a file entry and return the pattern and the attributes from it.
   * @param line    input to parse
   * @return free text pattern or null
   */
  @Override
  protected IgnorePattern parsePattern(String line) {
    // The list is cleared first because setText can run more than once on the same object.
    attributes.clear();
    String filePattern = IgnoreFile.parseEntry(line, attributes);
    if (filePattern == null) {
      return null;
    }
    return new IgnorePattern(filePattern);
  }

  /**
   * Reset text for modified attributes or invalidated text.
   */
  @Override
  public void reset() {
    // sort the attributes after a change
    StringBuilder builder = new StringBuilder(pattern.toString());
    // Sorting changes the shared list in place, so saved indexes such as matchIndex go stale after
    // reset.
    sortAttributes(attributes);
    for (Iterator ii = attributes.iterator(); ii.hasNext(); ) {
      Attribute attr = (Attribute)ii.next();
      builder.append(' ');
      builder.append(attr.toString());
    }
    text = builder.toString();
  }

  /**
   * Check whether the two attribute-file rules have the same
   * pattern and the same set of attributes.
   *
   * @param rule  rule to check
   * @return true if matches
   */
  @Override
  public boolean isSamePattern(IgnoreRuleBase rule) {
    if (!super.isSamePattern(rule)) {
      return false;
    }
    if (!(rule instanceof AttributeFile)) {
      return false;
    }
    AttributeFile aRule = (AttributeFile)rule;
    // Compared as sets, so order and duplicates are ignored.
    return new HashSet(this.getAttributes()).equals(
        new HashSet(aRule.getAttributes()));
  }

  /**
   * Get current list of attributes.
   * @return current list of attributes of this line
   */
  public List getAttributes() {
    return attributes;
  }

  /**
   * Sort the given list in descending alphabetical order.
   * @param attributes   attributes list to sort
   */
  private static void sortAttributes(List attributes) {
    Collections.sort(attributes, new KeyComparator());
  }
}
