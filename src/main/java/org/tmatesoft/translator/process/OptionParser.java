/*
 * Turns the argument list of a ProcessDescriptor into option values and leftover arguments, as the
 * base for concrete command descriptors. The constructor walks the arguments once. Each "-" or
 * "--" token is resolved through the subclass's findOption, and when that option takes a value it
 * consumes the next argument; anything else is kept as an unknown argument. Afterwards
 * finishParsing lets the subclass validate and derive its settings, unless -h or --help was given.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class OptionParser implements CommandDescriptor {

  public static final Option HELP = Option.create("help", "h", false);
  public static final Option DEBUG = Option.create("debug", null, false);
  public static final Option CONSOLE = Option.create("console", null, false);
  private static final List BUILT_IN_OPTIONS = Arrays.asList(HELP, DEBUG, CONSOLE);
  
  private final ProcessDescriptor commandLine;
  private final Map values;
  private final List unknownArgs;

  /**
   * findOption and finishParsing are called from this constructor, before a subclass's field
   * initializers and constructor body run. Their overrides therefore cannot rely on the subclass's
   * own instance fields.
   */
  protected OptionParser(ProcessDescriptor line) throws TranslatorException {
    this.commandLine = line;
    this.values = new HashMap();
    this.unknownArgs = new ArrayList();
    parseOptions(line);
    if (!isHelp()) {
      finishParsing();
    }
  }

  protected abstract Option findOption(String optionName, boolean isLong);

  protected abstract void finishParsing() throws TranslatorException;

  public ProcessDescriptor getCommandLine() {
    return this.commandLine;
  }

  public String getName() {
    return getCommandLine().getName();
  }

  public String getValue(Option option) {
    return (String) this.values.get(option);
  }

  public boolean hasOption(Option option) {
    return this.values.containsKey(option);
  }

  protected boolean hasOptions() {
    return !this.values.isEmpty();
  }

  protected List getUnknownArgs() {
    return unknownArgs;
  }

  public void requireOption(Option missing) throws CommandException {
    throw CommandException.createFormatted("Missing option: %s", missing.formatUsage(getName()));
  }

  protected Collection getKnownOptions() {
    return BUILT_IN_OPTIONS;
  }

  public String getInput() {
    return getCommandLine().getDescription();
  }

  /**
   * Example with a value option o: "-o out x" stores o as "out" and records x as unknown, while a
   * trailing "-o" throws "needs value". Flag options are stored with a null value, so hasOption,
   * not getValue, shows that a flag was given. A repeated option keeps its last value.
   */
  private void parseOptions(ProcessDescriptor line) throws CommandException {
    List args = line.getArgs();
    for (int i = 0; i < args.size(); i++) {
      String arg = ((String) args.get(i)).trim();
      Option option = matchOption(arg);
      if (option == null) {
        addUnknownArg(arg);
      } else if (option == Option.NONE) {
        throw CommandException.createFormatted("Unknown option '%s'", arg);
      } else {
        String value = null;
        if (option.hasArgument()) {
          if (i + 1 >= args.size()) {
            throw CommandException.createFormatted("Option '%s' needs value", arg);
          }
          value = ((String) args.get(i + 1)).trim();
          i++;
        }
        storeValue(option, value);
      }
    }
  }

  /**
   * Returns null for arguments that do not start with "-", which become unknown arguments. An
   * unmatched dash argument goes to unknownOption, whose default NONE makes parseOptions throw. A
   * lone "-" or "--" is looked up with an empty name.
   */
  private Option matchOption(String arg) {
    String optionName;
    boolean isLong;
    
    if (arg.startsWith("--")) {
      isLong = true;
      optionName = arg.substring("--".length());
    } else if (arg.startsWith("-")) {
      isLong = false;
      optionName = arg.substring("-".length());
    } else {
      return null;
    }

    Option option = findOption(optionName, isLong);
    if (option == null) {
        return unknownOption(optionName, isLong);    
    }

    return option;
  }
  
  /**
   * Helper for findOption implementations. It checks the built-in options first and then the given
   * ones, comparing long names for "--" forms and short names for "-" forms. The first match wins,
   * so a built-in option shadows a same-named one passed in. With no match it falls back to
   * unknownOption.
   */
  protected Option findOptionIn(String optionName, boolean isLong, Collection options) {
    Collection all = new ArrayList(getKnownOptions());
    if (options != null) {
      all.addAll(options);
    }
    
    for (Iterator i = all.iterator(); i.hasNext();) {
      Option option = (Option) i.next();
      
      if (option == Option.NONE) {
        continue;
      }
      
      boolean equals = false;
      
      if (isLong && option.getLongName() != null) {
        equals = option.getLongName().equals(optionName);
      } else if (!isLong && option.getShortName() != null) {
        equals = option.getShortName().equals(optionName);
      }
      
      if (equals) {
        return option;
      }
    }
    
    return unknownOption(optionName, isLong);
  }

  /**
   * The default NONE turns every unrecognized dash argument into an error. An override that
   * returns null would instead send such arguments to the unknown list through matchOption.
   */
  protected Option unknownOption(String optionName, boolean isLong) {
    return Option.NONE;
  }

  private void storeValue(Option option, String value) {
    this.values.put(option, value);
  }

  private void addUnknownArg(String arg) {
    this.unknownArgs.add(arg);
  }

  public boolean isDebug() {
    return hasOption(DEBUG);
  }

  public boolean isConsole() {
    return hasOption(CONSOLE);
  }

  public boolean isHelp() {
    return hasOption(HELP);
  }

  /**
   * Wraps each leftover argument in a File as given, without checking whether that path exists.
   */
  protected List getUnknownFiles() {
    List args = getUnknownArgs();
    List files = new ArrayList();
    for (Iterator i = args.iterator(); i.hasNext();) {
      String arg = (String) i.next();
      files.add(new File(arg));
    }
    return files;
  }

}
