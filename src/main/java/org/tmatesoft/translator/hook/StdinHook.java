/*
 * Base for hooks whose first argument is a Git repository directory. It picks the configuration
 * for that directory, rejects the run when the Git side of the error report is closed, and fixes
 * the exit code at 0. getRefUpdates reads ref update lines from standard input once and caches
 * them.
 */
package org.tmatesoft.translator.hook;

import java.util.List;

import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.ErrorReportException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class StdinHook extends AbstractHook {

  private List stdinLines = null;

  protected StdinHook(DefaultProcessEnvironment environment, PostReceiveArguments arguments) {
    super(environment, arguments);
  }

  @Override
  protected Configuration createRepository() throws TranslatorException {
    SubgitLayout layout = SubgitLayout.forPath(((PostReceiveArguments) getSettings()).getRepository().getDir());
    // Uses the SubgitLayout when its config file is readable. Otherwise the configuration is
    // opened from the repository argument.
    if (FileUtils.isReadableFile(layout.getConfigFile())) {
      return layout;
    }
    return RepositoryLocator.forGitRepository(((PostReceiveArguments) getSettings()).getRepository().getDir());
  }

  @Override
  protected void verifyReport(InstallationReport report) throws TranslatorException {
    // Only the Git side is checked here. A report with Subversion closed still passes.
    if (!report.isGitEnabled()) {
      throw new ErrorReportException(getRepositoryRoot(), report);
    }
  }

  @Override
  protected int getExitCode() {
    // With 0, a daemon message never changes the exit status of these hooks.
    return 0;
  }

  /**
   * Standard input is read only on the first call, and later calls return the same list. Lines
   * that RejectedRef cannot parse are left out.
   */
  protected List getRefUpdates() throws TranslatorException {
    if (stdinLines == null) {
      stdinLines = RejectedRef.readAll(System.in);
    }
    return stdinLines;
  }
}
