/*
 * Drives a command-line program through three guarded stages. First run builds a CommandLine and
 * calls init, then copies the -D properties into JVM system properties. Next buildCommand logs the
 * arguments and parses them into a CommandDescriptor, and finally execute runs that descriptor. A
 * Throwable caught in any guarded stage is passed to the matching report method and becomes exit
 * code 1. Subclasses supply init, parseCommand and execute, and every instance gets its own
 * DefaultProcessEnvironment for console and log.
 */
package org.tmatesoft.translator.process;

import app.soldevel.Check;

import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.translator.license.DefaultErrorReporter;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base for command-line entry points. The static block installs the error reporter before any
 * subclass code runs.
 */
public abstract class CommandApp {

  static {
    DefaultErrorReporter.install();
  }

  private final DefaultProcessEnvironment context;

  protected CommandApp() {
    this.context = new DefaultProcessEnvironment();
  }

  public DefaultProcessEnvironment getContext() {
    return this.context;
  }

  public Environment getLog() {
    return this.context.getContext();
  }

  public ConsoleReporter getConsole() {
    return this.context.getRegistry();
  }

  protected static void exit(int exitCode) {
    System.exit(exitCode);
  }

  protected CommandDescriptor buildCommand(String[] commandLine) throws TranslatorException {
    CommandLine args = new CommandLine(commandLine);
    logCommand(args);
    CommandDescriptor command = parseCommand(args);
    // parseCommand returns null when it does not recognize the input. The error then tells a named
    // but unknown command apart from a line with no command name.
    if (command == null) {
      throw commandError(args);
    }
    return Check.requireNonNull(command);
  }

  protected void logCommand(CommandLine args) {
    ErrorLog.getInstance().logFormatted("Command name: %s.", args.getName());
    for (Iterator i = args.getArgs().iterator(); i.hasNext();) {
      String arg = (String) i.next();
      ErrorLog.getInstance().logFormatted("Command argument: %s.", arg);
    }
    for (Iterator p = args.getProperties().entrySet().iterator(); p.hasNext();) {
      Map.Entry entry = (Map.Entry) p.next();
      String property = (String) entry.getKey();
      Object value = entry.getValue();
      ErrorLog.getInstance().logFormatted("Command system property: %s%s=%s.", CommandLine.DEFINE_PREFIX, property, value);
    }
  }

  protected final CommandException commandError(CommandLine args) {
    // A line has no name when its first element starts with "-". For example, "foo --x" gives
    // "Unknown command 'foo'", while "--x" alone gives "Invalid arguments: '--x'", rendered by
    // CommandLine.toString.
    return args.getName() != null ? unknownCommand(args.getName()) : invalidArguments(args);
  }

  protected final CommandException unknownCommand(String commandName) {
    return CommandException.createFormatted("Unknown command '%s'", commandName);
  }

  protected final CommandException invalidArguments(CommandLine args) {
    return CommandException.createFormatted("Invalid arguments: '%s'", args);
  }

  /**
   * Outer guard for callers that want only an exit code. Anything thrown by run itself, including
   * by overridden report methods, is logged and mapped to 1.
   */
  protected int runSafely(String[] commandLine) {
    try {
      return run(commandLine);
    } catch (Throwable ex) {
      ErrorLog.getInstance().logException(ex);
      return 1;
    }
  }

  public int run(String... commandLine) {
    CommandLine cmd;
    try {
      // The array is parsed here only to get the -D properties; buildCommand parses the same array
      // again, so both parses agree.
      cmd = new CommandLine(commandLine);
      init();
    } catch (Throwable ex) {
      reportInitFailure(ex);
      return 1;
    }
    // Runs before parsing so that -D settings are visible to parseCommand and execute. It sits
    // outside every try block, so an exception thrown here leaves run.
    applySystemProperties(cmd);

    CommandDescriptor command;
    try {
      command = buildCommand(commandLine);
    } catch (Throwable ex) {
      reportParseFailure(ex, cmd);
      return 1;
    }

    try {
      return execute(command);
    } catch (Throwable ex) {
      reportExecFailure(ex, command);
      return 1;
    }
  }

  protected abstract void init();

  protected void reportInitFailure(Throwable ex) {
    getConsole().printError("Initialization failed.");
    String message = ConsoleReporter.formatCauseChain(ex);
    getConsole().printError(message);
  }

  protected abstract CommandDescriptor parseCommand(CommandLine args) throws TranslatorException;

  protected void reportParseFailure(Throwable ex, CommandLine cmd) {
    getConsole().printError("Failed to parse command line.");
    String message = ConsoleReporter.formatCauseChain(ex);
    getConsole().printError(message);
  }

  protected abstract int execute(CommandDescriptor settings) throws TranslatorException;

  protected void reportExecFailure(Throwable ex, CommandDescriptor settings) {
    getConsole().printError("Command failed.");
    String message = ConsoleReporter.formatCauseChain(ex);
    getConsole().printError(message);
  }

  /**
   * Each "-Dname=value" becomes a JVM-wide system property, overwriting any existing value. A
   * "-Dname" with no '=' is set to "true".
   */
  private static void applySystemProperties(CommandLine commandLine) {
    for (Iterator p = commandLine.getProperties().entrySet().iterator(); p.hasNext();) {
      Map.Entry entry = (Map.Entry) p.next();
      String property = (String) entry.getKey();
      String value = (String) entry.getValue();
      System.setProperty(property, value);
    }
  }

}
