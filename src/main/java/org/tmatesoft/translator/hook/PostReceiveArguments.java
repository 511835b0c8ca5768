/*
 * Arguments for the post-receive hook. No named options are declared, so the repository directory
 * arrives as the first positional argument. getRepository wraps it in a FileSource once and caches
 * it.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.util.TranslatorException;

public class PostReceiveArguments extends OptionParser {

  /**
   * Cached by getRepository after the first call.
   */
  private FileSource repository = null;

  public PostReceiveArguments(ProcessDescriptor process) throws TranslatorException {
    super(process);
  }

  @Override
  protected Option findOption(String name, boolean shortName) {
    // An empty option list means no name given on the command line matches an option here.
    return findOptionIn(name, shortName, Collections.emptyList());
  }

  @Override
  protected void finishParsing() throws TranslatorException {
    // Requires at least one positional argument, the repository directory. Any further arguments
    // are ignored.
    if (getUnknownArgs().size() < 1) {
      throw TranslatorException.createFormatted("Invalid %s hook arguments: %s.", getName(), getCommandLine());
    }
  }

  protected FileSource getRepository() {
    if (repository == null) {
      repository = FileSource.forDirectory(getRepositoryFile());
    }
    return repository;
  }

  protected File getRepositoryFile() {
    // The path is used as given and is not made absolute here.
    return new File((String) (getUnknownArgs().get(0)));
  }
}
