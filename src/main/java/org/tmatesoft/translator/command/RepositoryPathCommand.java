/*
 * Parses the unregister command's arguments. Options are looked up in the unregister spec, and the
 * single positional argument left over becomes the repository path. finishParsing rejects zero or
 * several positional arguments, which lets getRepositoryPath assume there is exactly one.
 */
package org.tmatesoft.translator.command;

import app.soldevel.Check;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryPathCommand extends OptionParser implements CredentialsProvider {

  public RepositoryPathCommand(ProcessDescriptor descriptor) throws TranslatorException {
    super(descriptor);
  }

  public File getRepositoryPath() {
    List list = getUnknownArgs();
    // Holds once finishParsing has passed; calling this before parsing has finished can fail the
    // check.
    Check.check(list.size() == 1);
    final String path = (String) list.get(0);
    return new File(path);
  }

  /**
   * Returns null when the key option is absent; unregister then uses the key installed in the
   * repository.
   */
  final File findRepositoryFile() {
    final String path = getValue(RegisterCommand.KEY_OPTION);
    if (path == null) {
      return null;
    }
    return new File(path);
  }

  @Override
  protected Option findOption(String optionName, boolean shortNameSupported) {
    // Only options from the unregister spec are recognized here, even though findRepositoryFile
    // reads RegisterCommand's key option by name.
    return findOptionIn(optionName, shortNameSupported, UnregisterCommand.UNREGISTER_SPEC.getOptions());
  }

  @Override
  protected void finishParsing() throws CommandException {
    // The key option is optional, as the usage line shows: [--key FILE] GIT_REPO.
    if (getUnknownArgs().isEmpty()) {
      // The check counts leftover positional arguments only, so options consumed by the parser
      // never trigger these errors.
      throw CommandException.create("Subversion repository path is not specified.");
    } else if (getUnknownArgs().size() != 1) {
      throw CommandException.create("More than one path specified.");
    }
  }
}
