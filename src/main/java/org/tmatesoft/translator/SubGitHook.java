/*
 * Runs repository hook commands: main parses the command line against four registered hook
 * factories, sets console logging per hook name, then creates the hook's process and executes it.
 * runHook turns every outcome into an exit status: 0 only when a process was created and executed
 * without throwing, and 1 otherwise. The error log is shut down before the process exits with that
 * status.
 */
package org.tmatesoft.translator;

import java.util.logging.Level;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.hook.DiagnosticsHook;
import org.tmatesoft.translator.hook.PostReceiveHook;
import org.tmatesoft.translator.hook.PreCommitHook;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandApp;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitHook extends CommandApp {

  public static void main(String[] cmdline) {
    int status;
    try {
      SubGitHook app = new SubGitHook();
      status = app.runSafely(cmdline);
    } finally {
      // Runs even if runSafely throws, in which case exit is skipped and the exception propagates.
      ErrorLog.getInstance().shutdown();
    }
    exit(status);
  }


  private ProcessRegistry pipeline;

  @Override
  protected void init() {
    pipeline = new ProcessRegistry();
    pipeline.register(PreCommitHook.createFactory());
    pipeline.register(PreReceiveHook.createFactory());
    pipeline.register(PostReceiveHook.createFactory());
    pipeline.register(DiagnosticsHook.createFactory());
  }

  @Override
  protected OptionParser parseCommand(CommandLine commandLine) throws TranslatorException {
    // No registration check is made before parsing, unlike the client tool.
    return (OptionParser) pipeline.parseArguments(commandLine);
  }

  protected int executeHook(OptionParser command) {
    setUp(command);
    return runHook(command);
  }

  private void setUp(OptionParser command) {
    getLog().setQuiet(!command.isConsole());
    configureLogging(command);
  }

  /**
   * Only a console logger is set up, with the prefix hook- plus the command name, and level ALL
   * only in debug mode.
   */
  private void configureLogging(OptionParser command) {
    String prefix = "hook-" + command.getName();
    Level consoleLevel = command.isDebug() ? Level.ALL : null;
    ErrorLog.initConsoleLogger(prefix, consoleLevel);
  }

  private int runHook(OptionParser command) {
    AbstractCommand process;
    try {
      process = pipeline.createProcess(getContext(), command);
    } catch (Throwable e) {
      ErrorLog.getInstance().logThrowable(e, "Failed to initialize %s hook", command.getName());
      getConsole().printError("Failed to initialize %s hook", command.getName());
      String errorMessage = ConsoleReporter.formatCauseChain(e);
      getConsole().printError(errorMessage);
      return 1;
    }
    if (process != null) {
      try {
        process.execute();
      } catch (Throwable e) {
        ErrorLog.getInstance().logThrowable(e, "Failed to execute %s hook command", command.getName());
        return 1;
      }
      return 0;
    } else {
      getConsole().printError("Unknown hook command: %s", command.getName());
      return 1;
    }
  }

  @Override
  protected int execute(CommandDescriptor command) {
    return executeHook((OptionParser) command);
  }

}
