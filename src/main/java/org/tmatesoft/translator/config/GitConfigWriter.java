/*
 * Renders a JGit Config as git-config text, annotated with comments supplied by ConfigFormatter.
 * render writes a header comment, then each section in getSections order. Each section gets a
 * comment block, then one bracketed header for its own entries and one for each non-empty
 * subsection. Under each header come tab-indented entries, each preceded by its description. All
 * text collects in a single StringBuilder owned by the instance. Values and subsection names pass
 * through quoteValue for escaping and quoting.
 */
package org.tmatesoft.translator.config;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.translator.util.ConfigFormatter;

public class GitConfigWriter {

  private static final String NEWLINE = "\n";

  private final Config config;
  private final ConfigFormatter formatter;
  /**
   * The buffer is never cleared, so a second render call appends a second copy after the first and
   * returns both.
   */
  private final StringBuilder out;

  public GitConfigWriter(Config config, ConfigFormatter formatter) {
    this.config = config;
    this.formatter = formatter;
    this.out = new StringBuilder();
  }

  public final String render() {
    writeHeader();
    for (String section : config.getSections()) {
      writeSection(section);
    }
    writeFooter();
    return out.toString();
  }

  private void writeHeader() {
    out.append(toComment(formatter.getSectionHeader("config")));
    newLine();
  }

  private void writeSection(String section) {
    if(section == null) {
      return;
    }

    // The padding strings become extra lines holding one space, which toComment emits as "#" plus
    // that space, framing the section text above and below.
    out.append(toComment(" \n" + formatter.getSectionText(section) + "\n" + " "));
    // null stands for the section's own entries, written before any subsection
    final Set<String> subsections = new LinkedHashSet<String>();
    // LinkedHashSet keeps insertion order, so null, standing for the section's own entries, is
    // visited before every named subsection, and duplicates are dropped.
    subsections.add(null);
    subsections.addAll(config.getSubsections(section));
    boolean firstEntry;
    for (String subsection : subsections) {
      final Set<String> names = config.getNames(section, subsection);
      // A subsection with no names gets no header at all.
      if (names.isEmpty()) {
        continue;
      }

      writeSectionHeader(section, subsection);
      newLine();
      firstEntry = true;
      for (final String name : names) {
        writeEntry(section, subsection, name, firstEntry);
        firstEntry = false;
      }
    }
    newLine();
  }

  private void writeEntry(String section, String subsection, String name, boolean firstEntry) {
    SettingKey key = SettingKey.ofNames(section, subsection, name);
    String comment = formatter.getDescription(key);
    // A blank line separates each described entry from the one before it, but not the first entry
    // after the header. getDescription must not return null, since length() is called on it.
    if (comment.length() > 0 && !firstEntry) {
      newLine();
    }
    // Description lines are tab-indented like the entries, and an empty description adds nothing.
    out.append(indentLines("\t", toComment(comment)));
    final String[] values = config.getStringList(section, subsection, name);
    // A key with no values is still written, as "name =" with nothing after the equals sign.
    if(values == null || values.length == 0) {
      out.append('\t');
      out.append(name);
      out.append(' ');
      out.append('=');
      newLine();
      return;
    }
    // A multi-valued key becomes one "name = value" line per value, in the order getStringList
    // returns them.
    for(String value : values) {
      out.append('\t');
      out.append(name);
      out.append(' ');
      out.append('=');
      out.append(' ');
      out.append(quoteValue(value));
      newLine();
    }
  }

  private void writeSectionHeader(String section, String subsection) {
    out.append('[');
    out.append(section);
    if (subsection != null) {
      out.append(' ');
      final String st = quoteValue(subsection);
      // quoteValue already wraps names containing '#', ';' or two spaces, so quotes are added only
      // when it did not. Example: "a b" becomes [s "a b"], and "x#y" comes back as "x#y" in quotes
      // and is used as is.
      final boolean quoted = st.startsWith("\"") && st.endsWith("\"");
      if (!quoted) {
        out.append('"');
      }
      out.append(st);
      if (!quoted) {
        out.append('"');
      }
    }
    out.append(']');
  }

  private void writeFooter() {

  }

  /**
   * Splits on each single CR or LF, so a CRLF pair yields an empty line written as a bare "#".
   * Lines starting with a non-space get "# ", while empty or space-led lines get only "#". Null or
   * all-blank input returns an empty string.
   */
  public static String toComment(String value) {
    if(value == null) {
      return "";
    }
    if("".equals(value.trim())) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    for(String line : value.split("[\r\n]")) {
      if(line != null) {
        result.append("#");
        if(line.length() > 0 && !Character.isWhitespace(line.charAt(0))) {
          result.append(' ');
        }
        result.append(line);
        result.append(NEWLINE);
      }
    }
    return result.toString();
  }

  /**
   * Splitting on runs of CR/LF drops blank lines, and each remaining line gets the lead prefix and
   * a trailing newline.
   */
  private String indentLines(String lead, String value) {
    if(value == null || value.trim().length() == 0) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    for(String line : value.split("[\r\n]+")) {
      result.append(lead);
      result.append(line);
      result.append(NEWLINE);
    }
    return result.toString();
  }

  private void newLine() {
    out.append(NEWLINE);
  }

  // Escapes a value for git config syntax; the current line is wrapped in quotes
  // once it contains comment characters or consecutive spaces.
  private static String quoteValue(String value) {
    boolean with_quote = false;
    // quoteAt marks where the current output line starts, so an opening quote added late is
    // inserted there and covers the whole line.
    int quoteAt = 0;
    final StringBuilder r = new StringBuilder(value.length());
    for (int k = 0; k < value.length(); k++) {
      char c = value.charAt(k);
      switch (c) {
        case '\\':
          r.append("\\\\");
          break;
        case '"':
          r.append("\\\"");
          break;
        case '\n':
          if (with_quote)
            r.append('"');
          // Closes any open quote, then writes an escaped \n plus a backslash-newline
          // continuation. quoteAt moves past it, so quoting restarts per line. Example: "a\nb#"
          // becomes a\n\ then, on the next line, "b#" in quotes.
          r.append("\\n\\\n");
          quoteAt = r.length();
          with_quote = false;
          break;
        case '\t':
          r.append("\\t");
          break;
        case '\b':
          r.append("\\b");
          break;
        case ';':
        case '#':
          if (!with_quote)
            r.insert(quoteAt, '"');
          with_quote = true;
          r.append(c);
          break;
        case ' ':
          // Quoting starts only at the second consecutive space: "a b" stays plain, while "a  b"
          // becomes "a  b" in quotes.
          if (!with_quote && r.length() > 0
              && r.charAt(r.length() - 1) == ' ') {
            r.insert(quoteAt, '"');
            with_quote = true;
          }
          r.append(' ');
          break;
        default:
          r.append(c);
      }
    }
    // Closes a quote still open on the last line.
    if (with_quote)
      r.append('"');
    return r.toString();
  }
}
