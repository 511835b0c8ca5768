/*
 * Arguments for the pre-commit hook, which are only positional. The repository path comes first
 * and the transaction name second, and at least two arguments are required.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitArguments extends OptionParser {

  public PreCommitArguments(ProcessDescriptor process) throws TranslatorException {
    super(process);
  }

  @Override
  protected Option findOption(String name, boolean shortName) {
    return findOptionIn(name, shortName, PreCommitHook.OPTIONS.getOptions());
  }

  @Override
  protected void finishParsing() throws CommandException {
    // Example: "repo txn" passes, while "repo" alone fails with a CommandException. Extra
    // arguments beyond two are ignored.
    if (getUnknownArgs().size() < 2) {
      throw CommandException.create("Invalid pre-commit hook arguments: %s.", getCommandLine());
    }
  }

  final File getRepositoryFile() {
    String value = (String) getUnknownArgs().get(0);
    // Relative paths are kept as given. PreCommitHook uses this value both for locating the
    // repository and for the request.
    return new File(value);
  }

  final String getTransaction() {
    return (String) getUnknownArgs().get(1);
  }
}
