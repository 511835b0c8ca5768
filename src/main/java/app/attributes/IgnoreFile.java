package app.attributes;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.soldevel.PathUtils;

/**
 * Attributes file reader/writer.
 * Keeps all lines of the file and indexes the parsed rules
 * for lookup by path.
 */
public class IgnoreFile {
  /**
   * Parse a single attribute file entry.
   *
   * @param line        line to parse
   * @param attrs       returned list of attributes
   * @return pattern    returned pattern
   */
  public static String parseEntry(String line, List attrs) {
    // Tabs are treated as spaces.
    String filePattern = null;
    // Tabs become spaces, and empty tokens from repeated spaces are skipped.
    String[] tokens = line.replace('\t', ' ').split(" ");
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i].trim();
      if (i == tokens.length - 1) {
        token = token.trim();
      }
      if (token.length() == 0) {
        continue;
      }
      // The first token is the pattern and the rest are attributes. Any invalid attribute rejects
      // the whole line, but attributes parsed before it stay in attrs.
      if (filePattern == null) {
        if (!isValidLine(token)) {
          // Comments and merge conflict markers are not rules and are kept as plain lines.
          return null;
        }
        filePattern = token;
      }
      else {
        Attribute attr = parseAttribute(token);
        if (attr == null) {
          return null;
        }
        attrs.add(attr);
      }
    }
    return filePattern;
  }

  /**
   * Relative form of a path: '/' separators, no empty segments, no leading or trailing slash.
   */
  static String normalizePath(String path) {
    StringBuilder sb = new StringBuilder();
    String[] segments = path.split("/");
    for (int i = 0; i < segments.length; i++) {
      if (segments[i].length() == 0) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(segments[i]);
    }
    return sb.toString();
  }

  private final RuleIndex rules = new RuleIndex();

  /**
   * Fetch the patterns of all rules in the file.
   * @return   list of rule patterns
   */
  public final List getPaths() {
    return rules.getPaths();
  }

  /**
   * @return true if file contains no lines.
   */
  public boolean isEmpty() {
    return rules.isEmpty();
  }

  /**
   * Visit the attributes of all rules in this file that match
   * the given path, each key only once.
   * @param path        path to check
   * @param visitor     visitor for all matched attributes
   * @param keys        keys already visited, or null
   * @return false if the visitor stopped the iteration
   */
  public boolean matchesAll(String path, EntryVisitor visitor, Set keys) {
    // keys is shared across calls, so the first file to see a key takes it.
    String normPath = normalizePath(path);
    if (keys == null) {
      keys = new HashSet();
    }
    List entries = rules.lookup(normPath);
    // Walks backwards so later lines in the file take precedence.
    for (int i = entries.size()- 1; i >= 0; --i) {
      Object o = entries.get(i);
      RawEntry entry = matchEntry(normPath, o);
      if (entry == null) {
        // Not relevant, keep searching
        continue;
      }
      // Match found, apply attributes if possible
      for (Attribute attr : entry.rules) {
        // Only visit each key once.
        // Stop iteration when the visitor says so.
        if (keys.add(attr.getKey())) {
          // Returning false stops the whole lookup, and the key stays marked as visited.
          if (!visitor.visit(attr)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Load attribute lines from the reader.
   * @param reader   reader to load properties from
   * @throws IOException failed to read input
   */
  public void load(Reader reader) throws IOException {
    reset();
    StringBuilder builder = new StringBuilder();
    int c;
    // Lines keep their newline so toText can write the file back byte for byte.
    while ((c = reader.read()) != -1) {
      builder.append((char)c);
      if (c == '\n') {
        addLine(builder.toString());
        builder = new StringBuilder();
      }
    }
    // The last line is added even without a newline, and may be an empty string.
    addLine(builder.toString());
  }

  /** Convert file to string contents. */
  public String toText() {
    StringBuilder builder = new StringBuilder();
    for (Iterator ii = rules.getEntries().iterator(); ii.hasNext(); ) {
      Object o = ii.next();
      if (o instanceof RawEntry) {
        RawEntry entry = (RawEntry)o;
        builder.append(entry.source);
      }
      else {
        builder.append(o.toString());
      }
    }
    return builder.toString();
  }

  private void reset() {
    rules.clear();
  }

  private void addLine(String line) throws IOException {
    RawEntry rule = parseRule(line);
    if (rule != null) {
      rules.addRule(rule);
    }
    else {
      rules.addLine(line);
    }  
  }

  private static Attribute parseAttribute(String attr) {
    // Prefixes: "!" means unspecified (null), "-" means UNSET, "k=v" gives a value, and a bare
    // name means SET.
    if (attr.startsWith("!")) {
      // !attr: attribute unspecified
      return makeAttribute(attr.substring(1), null);
    }
    else if (attr.startsWith("-")) {
      // -attr: attribute unset
      return makeAttribute(attr.substring(1), AttributeState.UNSET);
    }
    int idx = attr.indexOf("=");
    if (idx == -1) {
      return makeAttribute(attr, AttributeState.SET);
    }
    // Only the first "=" splits the token, e.g. "eol=a=b" gives key "eol" and value "a=b".
    return makeAttribute(attr.substring(0, idx),
        AttributeState.of(attr.substring(idx + 1)));
  }

  private static RawEntry parseRule(String line) throws IOException {
    List rules = new ArrayList();
    String filePattern = IgnoreFile.parseEntry(line, rules);
    if (filePattern == null) {
      return null;
    }
    // A bad glob pattern is kept as a rule that never matches.
    return new RawEntry(filePattern,
        (Attribute[])rules.toArray(
          new Attribute[rules.size()]), line);
  }

  private static boolean isValidLine(String line) {
    return !line.startsWith("#")
        && !line.startsWith("<<<<<<<")
        && !line.startsWith("=======")
        && !line.startsWith(">>>>>>>");
  }

  private static Attribute makeAttribute(String name, AttributeState value) {
    // Invalid names yield null.
    if (!isValidName(name)) {
      return null;
    }
    return new Attribute(name, value);
  }

  private static boolean isValidName(String name) {
    if (name.length() == 0) {
      return false;
    }
    // reject a leading dash
    if (name.charAt(0) == '-') {
      // A leading dash is already the unset prefix, so "--x" is rejected.
      return false;
    }
    // Only accept a-z A-Z 0-9 . _ -
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '-' || c == '.' || c == '_') {
        continue;
      }
      if (('0' <= c && c <= '9')
          || ('a' <= c && c <= 'z')
          || ('A' <= c && c <= 'Z')) {
        continue;
      }
      return false;
    }
    return true;
  }

  private static RawEntry matchEntry(String pattern, Object o) {
      if (pattern.startsWith("/")) {
        // Normalize to get rid of prepended slash
        pattern = pattern.substring(1);
      }
      if (!(o instanceof RawEntry)) {
        // line is skipped
        return null;
      }
      RawEntry entry = (RawEntry)o;
      // Patterns without a slash are matched against a reduced form of the path produced by the
      // helper.
      String filePath = entry.pattern.contains("/")
          ? pattern : PathUtils.baseName(pattern);
      if (entry.matcher.matches(filePath)) {
        return entry;
      }
      return null;
  }
}
