/*
 * Parses the options of the diagnostics hook, looking names up in DiagnosticsHook.OPTIONS. Parsing
 * requires a repository unless noop is given. The times and wait values fall back to 8 and 30 when
 * they are missing or are not integers.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class DiagnosticsArguments extends OptionParser {

  public DiagnosticsArguments(ProcessDescriptor process) throws TranslatorException {
    super(process);
  }

  @Override
  protected Option findOption(String name, boolean shortName) {
    return findOptionIn(name, shortName, DiagnosticsHook.OPTIONS.getOptions());
  }

  @Override
  protected void finishParsing() throws CommandException {
    // If neither repository nor noop is present, requireOption reports the missing repository
    // option.
    if (!hasOption(DiagnosticsHook.REPOSITORY_OPTION)
           && !hasOption(DiagnosticsHook.NOOP_OPTION)) {
      requireOption(DiagnosticsHook.REPOSITORY_OPTION);
    }
  }

  public File getRepositoryFile() {
    String value = getValue(DiagnosticsHook.REPOSITORY_OPTION);
    // A relative path is resolved against the current working directory.
    return new File(value).getAbsoluteFile();
  }

  final int getTimes() {
    String times = getValue(DiagnosticsHook.TIMES_OPTION);
    if (times != null) {
      try {
        return Integer.parseInt(times);
      } catch (NumberFormatException e) {
        ErrorLog.getInstance().logException(e);
        // A value that is not a number is logged and replaced with the default, for example "abc"
        // gives 8.
        return 8;
      }
    }
    return 8;
  }

  final int getWaitMinutes() {
    String wait = getValue(DiagnosticsHook.WAIT_OPTION);
    if (wait != null) {
      try {
        return Integer.parseInt(wait);
      } catch (NumberFormatException e) {
        ErrorLog.getInstance().logException(e);
        return 30;
      }
    }
    return 30;
  }

  final int getTimeoutMillis() {
    // Converts minutes to milliseconds, so the default of 30 gives 1,800,000.
    return getWaitMinutes() * 60 * 1000;
  }
}
