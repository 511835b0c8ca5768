/*
 * Runs the client-side command-line tool: main registers a cancel hook, runs the parsed command
 * through the inherited runSafely and exits with its status. Commands are looked up by name in a
 * ProcessRegistry filled by init, parsed into an OptionParser, then turned into a process and
 * executed, with logging configured per command name. Undoable chained commands leave a report
 * beside their repository's run configuration after success. Failures from parsing or execution
 * are routed by exception type to plain logging, a usage hint, a short console message or a full
 * error report.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.command.CancellableCommandContext;
import org.tmatesoft.translator.command.ChainedCommand;
import org.tmatesoft.translator.command.CommandFactory;
import org.tmatesoft.translator.command.CommandOptions;
import org.tmatesoft.translator.command.ConfigureCommand;
import org.tmatesoft.translator.command.CredentialsProvider;
import org.tmatesoft.translator.command.FetchCommand;
import org.tmatesoft.translator.command.InstallCommand;
import org.tmatesoft.translator.command.RegisterCommand;
import org.tmatesoft.translator.command.ShutdownCommand;
import org.tmatesoft.translator.command.SubversionOptions;
import org.tmatesoft.translator.command.UninstallCommand;
import org.tmatesoft.translator.command.UnregisterCommand;
import org.tmatesoft.translator.command.VersionCommand;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandApp;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGit extends CommandApp {

  /**
   * exit is called only after the finally block, so the cancel hook is unblocked even when
   * runCommand throws.
   */
  public static void main(String[] cmdline) {
    SubGit app = new SubGit();
    app.getContext().registerCancelHook();
    int status;
    try {
      status = runCommand(app, cmdline);
    } finally {
      app.getContext().unblockCancelHook();
    }
    exit(status);
  }

  /**
   * Nested inside main's try, so the console streams are flushed and the error log is shut down
   * before the cancel hook is unblocked, on both success and failure.
   */
  private static int runCommand(SubGit app, String[] cmdline) {
    try {
      return app.runSafely(cmdline);
    } finally {
      app.getContext().getRegistry().flushStreams();
      ErrorLog.getInstance().shutdown();
    }
  }

  /**
   * Holds every registered command factory and is used for name checks, argument parsing and
   * process creation.
   */
  private ProcessRegistry pipeline;
  /**
   * Wraps the application context with the cache factory and is passed to createProcess instead of
   * the plain context.
   */
  private CancellableCommandContext runner;

  @Override
  protected void init() {
    pipeline = new ProcessRegistry();
    pipeline.register(VersionCommand.factory());
    pipeline.register(ConfigureCommand.factory());
    pipeline.register(InstallCommand.runUndo());
    pipeline.register(SubversionOptions.factory());
    pipeline.register(UninstallCommand.factory());
    pipeline.register(RegisterCommand.factory());
    pipeline.register(UnregisterCommand.runUndo());
    pipeline.register(ShutdownCommand.factory());
    pipeline.register(FetchCommand.factory());

    // Built from the registry after the nine other factories are in it, then registered as the
    // tenth and also given to runner.
    CommandFactory factory = CommandOptions.setCache(pipeline);
    pipeline.register(factory);
    runner = new CancellableCommandContext(getContext(), factory);
  }

  @Override
  protected OptionParser parseCommand(CommandLine commandLine) throws TranslatorException {
    // Unregistered names are rejected before any argument is parsed.
    if (pipeline.isRegistered(commandLine.getName())) {
      return (OptionParser) pipeline.parseArguments(commandLine);
    } else {
      throw commandError(commandLine);
    }
  }

  /**
   * Steps run in order: logging setup, process creation, execution, then the repository report. An
   * exception from any step skips the rest, so the report is written only after a successful run.
   */
  protected int executeCommand(OptionParser command) throws TranslatorException {
    setUp(command);
    AbstractCommand process = findCommand(command);
    int status = invokeCommand(process, command);
    ErrorLog log = ErrorLog.getInstance();
    // Only chained commands that say they are undoable get a repository report and have their file
    // logs cleared.
    if (process instanceof ChainedCommand && ((ChainedCommand) process).isUndoable()) {
      logRepositoryInfo(command, log);
      log.clearFileLogs();
    }
    return status;
  }

  private void setUp(OptionParser command) {
    getLog().setQuiet(!command.isConsole());
    // Color is enabled whether or not output goes to a console.
    getConsole().setColorEnabled(true);
    configureLogging(command);
  }

  private void configureLogging(OptionParser command) {
    // A null name still yields a usable prefix, client-null, instead of failing on concatenation.
    String cmdName = command.getName() == null ? "null" : command.getName();
    String prefix = "client-" + cmdName;
    // Console logging is at ALL only with the debug flag; otherwise null is passed, while file
    // logging is always at ALL.
    Level consoleLevel = command.isDebug() ? Level.ALL : null;
    Level fileLevel = Level.ALL;
    ErrorLog.initConsoleLogger(prefix, consoleLevel);
    ErrorLog.initFileLogger(prefix, null, fileLevel, true, false);
  }

  private AbstractCommand findCommand(OptionParser command) throws TranslatorException {
    // A null result is turned into an unknownCommand error by invokeCommand.
    return pipeline.createProcess(runner, command);
  }

  private int invokeCommand(AbstractCommand process, OptionParser command) throws TranslatorException {
    if (process != null) {
      process.execute();
      // Status is 0 whenever execute returns; failures leave as exceptions for the error handlers.
      return 0;
    } else {
      throw unknownCommand(command.getName());
    }
  }

  @Override
  protected void reportParseFailure(Throwable error, CommandLine commandLine) {
    String commandName = commandLine.getName();
    reportError(error, ErrorLog.getInstance(), commandName);
  }

  protected void handleError(Throwable error, OptionParser command) {
    String commandName = command.getName();
    reportError(error, ErrorLog.getInstance(), commandName);
  }

  /**
   * The checks run in this order and the first matching type wins: internal errors are only
   * logged, command errors get a usage hint, configuration errors a short message, and anything
   * else a full report file.
   */
  private void reportError(Throwable error, ErrorLog log, String commandName) {
    if (error instanceof InternalException) {
      logError((InternalException) error, log);
    } else if (error instanceof CommandException) {
      reportUsageError((CommandException) error, commandName, log);
    } else if (error instanceof ConfigurationException) {
      logWarning((ConfigurationException) error, log);
    } else {
      reportFailure(error, commandName, log);
    }
  }

  private void logRepositoryInfo(OptionParser command, ErrorLog log) {
    if (!(command instanceof CredentialsProvider)) {
      // nothing to do for such commands
      return;
    }

    // A null path means no report is written.
    final File path = ((CredentialsProvider) command).getRepositoryPath();
    if (path != null) {
      logFile(path, command, log);
    }
  }

  private void logFile(File path, OptionParser command, ErrorLog log) {
    Configuration config;
    // When forPath throws, the path is treated as an absolute file instead.
    try {
      config = RepositoryLocator.forPath(path);
    } catch (TranslatorException e) {
      config = RepositoryLocator.forAbsoluteFile(path);
    }
    // The report goes into the directory holding the run configuration file, with the command name
    // passed along.
    log.createReport(config.getRunConfigFile().getParentFile(), command.getName());
  }

  private void logError(InternalException error, ErrorLog log) {
    log.logException(error);
  }

  private void reportUsageError(CommandException error, String commandName, ErrorLog log) {
    log.logException(error);
    // File logs are cleared for usage errors, as they are for undoable commands after success.
    log.clearFileLogs();
    getConsole().printTranslatorError(error);

    String applicationName = ProductInfo.getInstance().getScriptName();
    // The per-command hint appears only for a known command name; a null or unregistered name gets
    // the generic hint. The positional %1$s lets the script name appear twice from one argument.
    if (commandName != null && pipeline.isRegistered(commandName)) {
      getConsole().printError("Type '%1$s help' or '%1$s help %2$s' for more information.", applicationName, commandName);
    } else {
      getConsole().printError("Type '%s help' for more information.", applicationName);
    }
  }

  private void logWarning(ConfigurationException error, ErrorLog log) {
    log.logException(error);
    log.clearFileLogs();
    getConsole().printTranslatorError(error);
  }

  private void reportFailure(Throwable error, String commandName, ErrorLog log) {
    log.logException(error);
    // The report is written to a writable directory found by FileUtils, and the resulting file is
    // shown in the console message.
    File dir = getDefaultDirectory();
    File log3 = log.createReport(dir, commandName);
    getConsole().printUnexpectedError(error, log3);
  }

  private File getDefaultDirectory() {
    return FileUtils.findWritableDirectory((File) null);
  }

  @Override
  protected void reportExecFailure(Throwable error, CommandDescriptor command) {
    // parseCommand only returns OptionParser instances, so the cast holds for descriptors that
    // came from it.
    handleError(error, (OptionParser) command);
  }

  @Override
  protected int execute(CommandDescriptor command) throws TranslatorException {
    return executeCommand((OptionParser) command);
  }

}
