/*
 * Reads, adds, replaces and removes "Name: value" lines in a text such as a commit message. The
 * prefix is the field name plus ": ", and it matches only at the very start of the text or
 * directly after a newline. extractValue returns the rest of the first matching line. replaceValue
 * appends the field after a blank line when it is absent. Otherwise it rebuilds the text from the
 * part before the first match, the new line and the remaining lines, with every matching line
 * dropped. removeValue is replaceValue with a null value.
 */
package app.soldevel;

public class HeaderField {

  public HeaderField(String name) {
    prefix = prefixFor(name);
  }

  /**
   * Example with name "Foo" and text "msg\n\nFoo: bar\nBaz: q": the prefix line starts at 5, the
   * value starts at 10 and the next newline is at 13, so the result is "bar". With no newline
   * after it, the value runs to the end of the text.
   */
  public String extractValue(String text) {
    if (text == null)
      return null;

    final int prefixIndex = indexOfPrefix(text);
    if (prefixIndex == -1)
      return null;

    final int valPos = prefixIndex + prefix.length();
    final int end = indexOfNewline(text, prefixIndex);
    if (end == -1)
      return text.substring(valPos);
    else
      return text.substring(valPos, end);
  }

  /**
   * A null message is treated as empty. An empty message with no match becomes just "Foo: value",
   * with no newlines.
   */
  public String replaceValue(String message, String value) {
    if (message == null)
      message = "";

    final int prefixIndex = indexOfPrefix(message);
    if (prefixIndex == -1) {
      return addValue(message, value);
    }

    return replaceInLine(prefixIndex, message, value);
  }

  public String removeValue(String message) {
    return replaceValue(message, null);
  }

  /**
   * The text before the first match loses up to two trailing newlines. The new line is then added
   * after a blank line, followed by the rest of the headers with all matches removed.
   */
  private String replaceInLine(final int prefixIndex, final String message, final String value) {
    final String upToPrefix = message.substring(0, prefixIndex);
    final String headers = message.substring(prefixIndex);

    StringBuilder sb = new StringBuilder(upToPrefix);
    sb = trimTrailingNewlines(sb);

    if (value != null)
      sb = appendValue(sb, value);
    sb = replaceLines(sb, headers);
    return sb.toString();
  }

  /**
   * Example: headers "Foo: a\nBar: b\nFoo: c\n" append "\nBar: b\n", trimmed to "\nBar: b". At the
   * last match the final newline is skipped, and nothing follows it.
   */
  private StringBuilder replaceLines(StringBuilder sb, String headers) {
    int end = 0;
    int prefixIndex;
    while ((end = indexOfNewline(headers, end)) != -1) {
      prefixIndex = indexOfPrefixLine(headers, end);
      int start = lineEnd(headers, end);
      if (prefixIndex == -1) {
        sb.append(headers.substring(start));
        break;
      }
      sb.append(slice(headers, start, prefixIndex));
      sb = trimTrailingNewlines(sb);
      end = prefixIndex;
    }
    return sb;
  }

  // Skips the newline at the given position only if it ends the text or is followed by another newline.
  private int lineEnd(String text, int end) {
    Check.check(text.charAt(end) == '\n');
    return end == text.length() - 1 || text.charAt(end + 1) == '\n' ? end + "\n".length() : end;
  }

  private String slice(String text, int start, int prefixIndex) {
    return text.substring(start, prefixIndex);
  }

  private int indexOfNewline(String text, int start) {
    return text.indexOf("\n", start);
  }

  private int indexOfPrefixLine(String text, int nl) {
    if (nl == -1 && text.startsWith(prefix))
      return 0;
    else {
      final int i = text.indexOf("\n" + prefix, nl);
      return i == -1 ? -1 : i + 1;
    }
  }

  /**
   * Only two newlines are removed, so a run of three leaves one.
   */
  private StringBuilder trimTrailingNewlines(StringBuilder sb) {
    trimLastNewline(sb);
    trimLastNewline(sb);
    return sb;
  }

  private String addValue(final String message, final String value) {
    StringBuilder sb = new StringBuilder(message);
    sb = appendValue(sb, value);
    return sb.toString();
  }

  private StringBuilder appendValue(StringBuilder sb, final String value) {
    if (value == null)
      return sb;
    final String line = prefix + value;
    if (sb.length() == 0) {
      sb.append(line);
    }
    else {
      sb = appendBlankLine(sb).append(line);
      sb = appendNewline(sb);
    }
    return sb;
  }

  private StringBuilder appendNewline(StringBuilder sb) {
    return sb.append('\n');
  }

  private StringBuilder appendBlankLine(StringBuilder sb) {
    return appendNewline(appendNewline(sb));
  }

  private int indexOfPrefix(String text) {
    return indexOfPrefixLine(text, -1);
  }

  private StringBuilder trimLastNewline(StringBuilder sb) {
    int n = sb.length() - 1;
    if (n >= 0 && sb.charAt(n) == '\n')
      sb = sb.deleteCharAt(n);
    return sb;
  }

  private static String prefixFor(String fieldName) {
    return fieldName + ": ";
  }

  private final String prefix;
}
