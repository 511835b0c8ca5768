/*
 * Parses the daemon's command line against the svn and limit options listed in
 * SubGitDaemon.OPTIONS. Parsing requires svn and validates limit up front, so a bad limit fails at
 * parse time rather than at launch; getTimeLimit later recomputes the value.
 */
package org.tmatesoft.translator;

import java.io.File;

import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.util.TranslatorException;

class DaemonRequest extends OptionParser {

  DaemonRequest(CommandLine commandLine) throws TranslatorException {
    super(commandLine);
  }

  @Override
  protected Option findOption(String option, boolean returnNone) {
    return findOptionIn(option, returnNone, SubGitDaemon.OPTIONS);
  }

  @Override
  protected void finishParsing() throws TranslatorException {
    // svn is mandatory; when it is absent, requireOption is called for it.
    if (!hasOption(SubGitDaemon.svnOption)) {
      requireOption(SubGitDaemon.svnOption);
    }
    // The result is discarded: the call is made only so that an invalid limit throws during
    // parsing.
    computeTimeLimit();
  }

  final File getRepositoryDir() {
    return new File(getValue(SubGitDaemon.svnOption)).getAbsoluteFile();
  }

  final long getTimeLimit() throws TranslatorException {
    return computeTimeLimit();
  }

  /**
   * A given limit is returned as the parsed positive long itself, not added to the current time.
   * Without one, the default is ten minutes from the moment of the call: at 1,000,000 ms it
   * returns 1,600,000, so each call yields a later value.
   */
  private long computeTimeLimit() throws TranslatorException {
    if (!hasOption(SubGitDaemon.limitOption)) {
      long timeMillis = System.currentTimeMillis();
      return timeMillis + 10 * 60 * 1000;
    }

    String timeLimitString = getValue(SubGitDaemon.limitOption);
    try {
      long value = Long.parseLong(timeLimitString);
      if (value <= 0)
        throw invalidTimeLimit(timeLimitString);
      return value;
    } catch (NumberFormatException e) {
      throw invalidTimeLimit(timeLimitString);
    }
  }

  private TranslatorException invalidTimeLimit(String timeLimitOption) {
    return TranslatorException.createFormatted("Invalid launch time limit option: %s", timeLimitOption);
  }

}
