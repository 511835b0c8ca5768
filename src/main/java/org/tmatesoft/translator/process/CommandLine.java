/*
 * Splits a program's argument array into an optional command name, a list of options and
 * positional arguments, and a set of -D properties, and can render them back as one string. The
 * first element is the command name only when it does not start with "-". Every other element is
 * trimmed and routed either to the properties or to the argument list. Static helpers quote and
 * unquote single values and tokenize a whole command string with backslash escapes and paired
 * quotes. The description text is read from standard input on first request and then cached.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.IO;
import org.tmatesoft.translator.logging.ErrorLog;

public class CommandLine implements ProcessDescriptor {

  public static final String DEFINE_PREFIX = "-D";
  public static final String TRUE_VALUE = "true";

  /**
   * Wraps the name in double quotes when forced, or when it contains a space or tab. Embedded
   * quotes are not escaped, so a b becomes "a b".
   */
  public static String quote(String name, boolean force) {
    if (!force && name.indexOf(' ') < 0 && name.indexOf('\t') < 0) {
      return name;
    }
    StringBuilder s = new StringBuilder();
    s.append('"');
    s.append(name);
    s.append('"');
    return s.toString();
  }

  /**
   * Strips one matching pair of surrounding double or single quotes. A lone quote, or a mismatched
   * pair such as 'x", is returned unchanged.
   */
  public static String unquote(String arg) {
    if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
      return arg.substring(1, arg.length() - 1);
    }
    if (arg.length() >= 2 && arg.startsWith("'") && arg.endsWith("'")) {
      return arg.substring(1, arg.length() - 1);
    }
    return arg;
  }
  
  /**
   * Scans one character at a time. A backslash makes the next character literal, and whitespace
   * outside quotes ends a token. A quote opens a quoted section only if hasClosingQuote finds an
   * unescaped match later; otherwise it is kept as a literal character. Example: a "b c" d\ e
   * gives [a, b c, d e]. Empty tokens are dropped, so "" yields an empty list.
   */
  public static List tokenize(String commandLine) {
    List<String> commandLineList;
    String token = "";
    char quoteChar = '\0';
    boolean backslashMode = false;

    commandLineList = new ArrayList<String>();
    for (int i = 0; i < commandLine.length(); i++) {
      char c = commandLine.charAt(i);
      if (backslashMode) {
        token += c;
        backslashMode = false;
      } else if (c == '\\') {
        // A backslash at the very end is dropped, because no character follows to be taken
        // literally.
        backslashMode = true;
      } else if (quoteChar == '\0') {
        if (Character.isWhitespace(c)) {
            if (token.toString().length() != 0) {
                commandLineList.add(token.toString());
            }
            token = "";
        } else if (c == '"' || c == '\'') {
          if (hasClosingQuote(commandLine, c, i + 1)) {
              quoteChar = c;
          }
          else {
          token += c;
          }
        } else {
          token += c;
        }
      } else if (c == quoteChar) {
        quoteChar = '\0';
      } else {
        token += c;
      }
    }
    if (token.length() > 0) {
      commandLineList.add(token.toString());
    }
    return commandLineList;
  }

  private static boolean hasClosingQuote(String commandLine, char quoteChar, int beginIndex) {
    // The scan starts at index 1 or later so that the charAt(i - 1) escape check stays in range. A
    // quote preceded by a backslash does not count as closing.
    for (int i = Math.max(1, beginIndex); i < commandLine.length(); i++) {
      char c = commandLine.charAt(i);
      if (c == quoteChar && commandLine.charAt(i - 1) != '\\') {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Quotes each path element that contains whitespace and appends the separator after every
   * element, the last one included. With ':' as separator, a:b c gives a:"b c":. Empty elements
   * vanish because StringTokenizer skips them.
   */
  public static String quotePathList(String s) {
      StringBuilder b = new StringBuilder();
      StringTokenizer t = new StringTokenizer(s, File.pathSeparator);
      while (t.hasMoreTokens()) {
          b.append(quote(t.nextToken(), false));
          b.append(File.pathSeparator);
      }
      return b.toString();
  }

  private final String commandName;
  private final List arguments;
  private final Properties properties;
  private String input;

  public CommandLine(String[] args) {
    properties = new Properties();
    if (args.length == 0) {
      this.commandName = null;
      this.arguments = Collections.emptyList();
    } else if (isOption(args[0]) || isProperty(args[0])) {
      this.commandName = null;
      this.arguments = new ArrayList(args.length);
      for (String arg : args) {
        parseArgument(arg);
      }
    } else {
      this.commandName = args[0].trim();
      if (args.length == 1) {
        this.arguments = Collections.emptyList();
      } else {
        this.arguments = new ArrayList(args.length - 1);
        for (int i = 1; i < args.length; i++) {
          parseArgument(args[i]);
        }
      }
    }
    this.input = null;
  }


  private void parseArgument(String arg) {
    if (isProperty(arg)) {
      parseProperty(arg.trim());
    } else {
      addArgument(arg.trim());
    }
  }

  /**
   * "-Dname=value" stores value with one pair of surrounding quotes removed, and "-Dname" stores
   * "true". Only the first '=' splits, so "-Da=b=c" maps a to "b=c". A repeated name overwrites
   * the earlier value.
   */
  private void parseProperty(String arg) {
    assert arg.startsWith(DEFINE_PREFIX);
    String propertyData = arg.substring(DEFINE_PREFIX.length());
    String name;
    String value;
    int s = propertyData.indexOf('=');
    if (s < 0) {
      name = propertyData;
      value = TRUE_VALUE;
    } else {
      name = propertyData.substring(0, s);
      value = unquote(propertyData.substring(s + "=".length()));
    }
    properties.setProperty(name, value);
  }


  private void addArgument(String arg) {
    arguments.add(arg);
  }


  /**
   * Used by CommandLineBuilder. The list and properties are stored as given, and a non-null input
   * means getDescription never reads standard input.
   */
  CommandLine(String commandName, List arguments, String input, Properties properties) {
    super();
    this.commandName = commandName;
    this.arguments = arguments;
    this.input = input;
    this.properties = properties;
  }

  private boolean isProperty(String arg) {
    if (arg == null) {
      return false;
    }
    arg = arg.trim();
    return arg.startsWith(DEFINE_PREFIX);
  }

  private boolean isOption(String arg) {
    if (arg == null) {
      return false;
    }
    arg = arg.trim();
    return arg.startsWith("-") && !isProperty(arg);
  }

  public String getName() {
    return this.commandName;
  }


  public List getArgs() {
    return this.arguments;
  }

  /**
   * Reads all of standard input on the first call when no input was supplied, then caches it.
   * Later calls return the same text even though the stream is already consumed.
   */
  public String getDescription() {
    if (this.input == null) {
      this.input = readInput(System.in);
    }
    return this.input;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * With no command name this returns the getArgs list itself; otherwise it returns a new list
   * with the name first.
   */
  public List getFullArguments() {
    if (commandName == null) {
      return getArgs();
    }
    List result = new ArrayList(getArgs().size() + 1);
    result.add(commandName);
    result.addAll(getArgs());
    return result;
  }

  /**
   * Options are written bare and other arguments go through quoteIfNeeded. Each property follows
   * as -Dname=value, and the final trailing space is trimmed.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    if (commandName != null) {
      result.append(commandName);
      result.append(' ');
    }

    for (Iterator it = arguments.iterator(); it.hasNext();) {
      String arg = (String) it.next();
      if (isOption(arg)) {
        result.append(arg);
      } else {
        result.append(ConsoleReporter.quoteIfNeeded(arg));
      }
      result.append(' ');
    }

    for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
      Map.Entry property = (Map.Entry) it.next();
      String name = (String) property.getKey();
      Object value = property.getValue();
      result.append(DEFINE_PREFIX);
      result.append(name);
      result.append('=');
      result.append(value);
      result.append(' ');
    }
    return result.toString().trim();
  }


  /**
   * Reads the whole stream into a buffer and decodes it as UTF-8, falling back to the platform
   * charset. On a read error it logs the failure and returns an empty string. A reset of the
   * stream is attempted afterwards in every case, and a failed reset is only logged.
   */
  public static String readInput(InputStream stdin) {
    String input = "";
    try {
      ByteBuffer data = IO.readWholeStream(stdin, 128);
      try {
        input = new String(data.array(), data.position(), data.limit(), "UTF-8");
      } catch (UnsupportedEncodingException uee) {
        input = new String(data.array(), data.position(), data.limit());
      }
    } catch (IOException e) {
      ErrorLog.getInstance().logExceptionWithMessage(e, "Cannot read input stream.");
    } finally {
      try {
        stdin.reset();
      } catch (IOException e) {
          ErrorLog.getInstance().logException(e);
      }
    }
    return input;
  }

}
