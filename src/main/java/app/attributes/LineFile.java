package app.attributes;

/** File with text as content lines. */
public class LineFile extends IgnoreRuleBase {
  /**
   * Create an uninitialized object.
   */
  public LineFile() {
      // nothing to do here
  }

  /**
   * Default constructor parsing a line of text.
   * @param text    text to parse
   */
  public LineFile(String text) {
    // setText parses the line; blank and comment lines leave no pattern.
    setText(text);
  }

  /**
   * Alternative constructor wrapping the pattern in a rule object.
   * @param pattern   pattern to use
   */
  public LineFile(IgnorePattern pattern) {
    // The pattern is ready, so construct text next
    super(pattern);
    // The text is rebuilt from the pattern so the line matches what is written out.
    setText(pattern.toString());
  }

  /**
   * Parse a line and return an unqualified and unparsed
   * representation of it.
   * @param line   input to parse
   * @return free text pattern or null
   */
  @Override
  protected IgnorePattern parsePattern(String line) {
    // Trimmed before checking, so indented comments are treated as comments too.
    String text = line.trim();
    if (!isContentLine(text)) {
      return null;
    }
    return new IgnorePattern(text);
  }

  /**
   * Reset text for modified attributes or invalidated text.
   * Always the same text as the pattern itself.
   */
  @Override
  public void reset() {
    // Regenerated from the pattern, so any original whitespace is lost.
    text = pattern.getPattern();
  }

  private boolean isContentLine(String line) {
    // Skip blank lines and comments.
    return line.length() > 0 && !line.startsWith("#");
  }
}
