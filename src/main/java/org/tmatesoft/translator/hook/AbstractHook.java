/*
 * Runs one repository hook process. execute resolves the repository root and configuration, starts
 * a file logger in the repository source directory, sets the temporary directory and then calls
 * executeHook. Each family of exception goes to its own console reporter and is then thrown again;
 * throwables that are not translator exceptions are wrapped. executeHook checks the installation
 * format, may verify the error report, sends the request packet that the subclass builds to the
 * daemon, and turns the daemon's answer into an exit code. The error report and the daemon client
 * are cached in fields, so later calls in the same process reuse them.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.RepositoryCommand;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.sync.RepositoryFormat;
import org.tmatesoft.translator.install.SubgitLayout;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ErrorReportException;
import org.tmatesoft.translator.util.FileTranslationException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractHook extends RepositoryCommand {

  /**
   * Filled on the first getErrorReport call. If the load returns null, the field stays null and
   * the next call loads again.
   */
  private InstallationReport errorReport;
  /**
   * Built lazily by getHookRunner. The request is sent and its response checked through this same
   * instance.
   */
  private DaemonClient daemonClient;

  protected AbstractHook(DefaultProcessEnvironment environment, CommandDescriptor descriptor) {
    super(environment, descriptor);
  }

  private String getHookName() {
    return getSettings().getName();
  }

  @Override
  public void execute() throws TranslatorException {
    // Declared outside the try so the generic catch clauses can pass on whatever was resolved
    // before the failure. Either value may still be null there.
    File repositoryRoot = null;
    RepositoryConfig repoCtx = null;
    try {
      repositoryRoot = getRepositoryRoot();
      repoCtx = getRepositoryContext();
      File logDir = repoCtx.getSourceDir();
      // The log prefix adds "-hook" to the hook name, so "pre-commit" gives "pre-commit-hook".
      ErrorLog.initFileLogger(
        getHookName() + "-hook", logDir, Level.ALL, true, true);

      getLog().configureTemporaryDirectory(getRepository().getTempDir(), repoCtx.getRepository().resolveCommandFile(repositoryRoot));
      // Catch clauses run from the specific reporters down to the generic ones. Each reports to
      // the console and then rethrows, so the caller still sees the failure.
      executeHook();
    } catch (FileTranslationException e) {
      reportSyncFailure(e);
      throw e;
    } catch (ConfigException e) {
      reportHookFailure(e);
      throw e;
    } catch (ErrorReportException e) {
      reportError(e);
      throw e;
    } catch (CommandException e) {
      reportStartFailure(e);
      throw e;
    } catch (FormattedException e) {
      reportAbort(e);
      throw e;
    } catch (TranslatorException e) {
      reportUnexpectedFailure(e, repositoryRoot, repoCtx);
      throw e;
    } catch (Throwable e) {
      reportUnexpectedFailure(e, repositoryRoot, repoCtx);
      throw TranslatorException.createFromCause(e);
    }
  }

  protected int executeHook() throws TranslatorException {
    // Stops before any daemon contact when the stored repository format differs from the installed
    // product's format. The check is skipped when no product info can be loaded.
    checkInstallation(getRepository());
    // For hooks that check the error report, one that fails verification stops the hook before
    // any request is sent.
    checkErrorReport();

    // When shouldProceed is false, the hook exits with 0 and never contacts the daemon.
    if (!shouldProceed()) {
      ErrorLog.getInstance().logInfo("Translation disabled, exiting.");
      return 0;
    }

    // Progress lines appear only for a SubgitLayout configuration whose hook also checks the error
    // report.
    boolean subgit = getRepository() instanceof SubgitLayout;
    if (subgit && checksErrorReport())
      getOutput().printProgress("Synchronizing SVN and Git...");

    Packet request = createRequest();
    HookMessageListener messageListener = new HookMessageListener(getOutput());

    // Blocks until the daemon responds. The listener forwards daemon output and records whether
    // any message arrived.
    Packet response = getHookRunner().execute(request, messageListener);

    if (subgit && checksErrorReport())
      getOutput().printProgress("... done.");

    // getErrorReport keeps a report once it is non-null. So this second check only picks up a
    // report that was missing at the first check.
    checkErrorReport();

    getHookRunner().checkResponse(request, response);
    // Example: PreCommitHook returns 1 from getExitCode, so a pre-commit run that got any daemon
    // message exits with 1. Without a message it exits with 0.
    return messageListener.isMessageReceived() ? getExitCode() : 0;
  }

  /**
   * With no error report, translation proceeds. With a report, both sides must be open. Example:
   * Git open and Svn closed gives false.
   */
  protected boolean shouldProceed() throws TranslatorException {
    if (getErrorReport() != null) {
      boolean gitOpen = getErrorReport().isGitEnabled();
      boolean svnOpen = getErrorReport().isSvnEnabled();
      ErrorLog.getInstance().logFormatted("Error report found; Git open: %s; Svn open: %s", gitOpen, svnOpen);
      return gitOpen && svnOpen;
    } else {
      return true;
    }
  }

  /**
   * Reads the stored format from the format file and the product info from the info file, then
   * requires their repository formats to be equal.
   */
  private void checkInstallation(Configuration context) throws TranslatorException {
    File statePath = context.getFormatFile();
    File repositoryDir = context.getInfoFile();
    RepositoryFormat stateVersion = RepositoryFormat.readFormat(statePath);
    ProductInfo installedVersion = ProductInfo.loadFrom(repositoryDir);
    if (installedVersion == null) {
      return;
    }

    if (!installedVersion.getRepositoryFormatObject().equals(stateVersion)) {
      ProductInfo current = ProductInfo.getInstance();
      throw TranslatorException.createFormatted(
        "%s installation is inconsistent. Please, reinstall %s into repository at '%s'.",
        current.getName(), current.getName(), context.getWorkDir()
      );
    }
  }

  /**
   * Logs the failure and tries to create a report file. If that step fails, it is only logged, and
   * the console message still prints with a null location.
   */
  private void reportSyncFailure(FileTranslationException e) {
    ErrorLog.getInstance().logException(e);
    String message = ConsoleReporter.formatCauseChain((Throwable) e);
    File source = e.getFile();

    File tempDir = null;
    try {
      tempDir = resolveLocalLogDir(e);
    } catch (Throwable t) {
      ErrorLog.getInstance().logException(t);
    }
    getOutput().printGitConfigError(source, tempDir, message);
  }

  /**
   * If no file logger exists yet, for example because execute failed before initFileLogger, a
   * logger is started in the logs directory of the failing file's source. Returns the report file
   * created there.
   */
  private File resolveLocalLogDir(FileTranslationException e) {
    File tempDir = ErrorLog.getInstance().getLogDirectory();
    if (tempDir == null) {
      tempDir = FileSource.of(e.getFile()).getLogsDir();
      ErrorLog.initFileLogger(
        getHookName() + "-hook",
        tempDir,
        Level.ALL,
        true,
        true
      );
    }
    //noinspection UnnecessaryLocalVariable
    File errorReport = ErrorLog.getInstance().createReport(tempDir, getHookName());
    return errorReport;
  }

  /**
   * Works like reportSyncFailure but prints a Subversion configuration error and finds the log
   * location through resolveHookLogDir.
   */
  private void reportHookFailure(ConfigException e) {
    ErrorLog.getInstance().logException(e);
    String message = ConsoleReporter.formatCauseChain((Throwable) e);
    File source = e.getFile();

    File tempDir = null;
    try {
      tempDir = resolveHookLogDir(e);
    } catch (Throwable t) {
      ErrorLog.getInstance().logException(t);
    }
    getOutput().printSvnConfigError(source, tempDir, message);
  }

  /**
   * With no logger yet, the repository is located from the failing file. If forPath throws,
   * forAbsoluteFile is used instead, and its run config file becomes the log location passed to
   * initFileLogger and createReport.
   */
  private File resolveHookLogDir(ConfigException e) {
    File tempDir = ErrorLog.getInstance().getLogDirectory();
    if (tempDir == null) {
      File runningDir = e.getFile();
      Configuration svnLayout;
      try {
        svnLayout = RepositoryLocator.forPath(runningDir);
      } catch (TranslatorException e1) {
        svnLayout = RepositoryLocator.forAbsoluteFile(runningDir);
      }
      tempDir = svnLayout.getRunConfigFile();
      ErrorLog.initFileLogger(
        getHookName() + "-hook",
        tempDir,
        Level.ALL,
        true,
        true
      );
    }

    //noinspection UnnecessaryLocalVariable
    File errorReport = ErrorLog.getInstance().createReport(tempDir, getHookName());
    return errorReport;
  }

  /**
   * The environment is cast to DefaultProcessEnvironment, so this needs that concrete environment
   * type.
   */
  protected void reportError(ErrorReportException e) {
    ((DefaultProcessEnvironment) getEnvironment()).getRegistry().printRepositoryError(e.getFile(), e.getReport());
  }

  /**
   * Prints a fixed start-failure line first, then the formatted cause chain.
   */
  private void reportStartFailure(CommandException e) {
    ErrorLog.getInstance().logException(e);
    getOutput().printError("Failed to start %s hook", getHookName());
    String message = ConsoleReporter.formatCauseChain((Throwable) e);
    getOutput().printError(message);
  }

  private void reportAbort(FormattedException e) {
    ErrorLog.getInstance().logException(e);
    getOutput().printErrorReport(e.getMessage());
  }

  /**
   * Tries again to resolve a root or configuration that execute did not obtain. Failures are
   * logged, and the values may still be null when printed.
   */
  private void reportUnexpectedFailure(Throwable e, File repositoryRoot, RepositoryConfig repoConf) {
    ErrorLog.getInstance().logException(e);
    File reportAt = repositoryRoot;
    if (reportAt == null) {
      try {
        reportAt = getRepositoryRoot();
      } catch (TranslatorException e2) {
        ErrorLog.getInstance().logException(e2);
      }
    }
    if (repoConf == null) {
      try {
        repoConf = getRepositoryContext();
      } catch (TranslatorException e2) {
        ErrorLog.getInstance().logException(e2);
      }
    }
    String message = ConsoleReporter.formatCauseChain(e);
    getOutput().printTemporaryError(reportAt, repoConf, message);
  }

  /**
   * Builds the packet that executeHook sends to the daemon.
   */
  protected abstract Packet createRequest() throws TranslatorException;

  /**
   * Called only when a report exists and checksErrorReport is true. It should throw to stop the
   * hook.
   */
  protected abstract void verifyReport(InstallationReport report) throws TranslatorException;

  /**
   * Used only when the daemon sent at least one message. Otherwise executeHook returns 0.
   */
  protected abstract int getExitCode();

  /**
   * Controls both report verification and the progress lines printed around the daemon call.
   */
  protected abstract boolean checksErrorReport();

  protected AbstractRepository openRepositoryContext() throws TranslatorException {
    return getRepository().createContext(getLog());
  }

  /**
   * Never throws. It returns null for a null or empty entry list and for any failure, which is
   * logged.
   */
  protected String getLicenseMessage() {
    try {
      List licenseEntries = getLicenseEntries();
      if (licenseEntries == null || licenseEntries.isEmpty()) {
        return null;
      }
      return ConsoleReporter.formatRegistrationMessage(licenseEntries);
    } catch (Throwable e) {
      ErrorLog.getInstance().logExceptionWithMessage(e, "License check failed");
      return null;
    }
  }

  protected List getLicenseEntries() throws TranslatorException {
    return openRepositoryContext().getSnapshot().getEntries();
  }

  /**
   * Does nothing when there is no report or the subclass does not check reports.
   */
  private void checkErrorReport() throws TranslatorException {
    InstallationReport report = getErrorReport();
    if (report != null && checksErrorReport()) {
      verifyReport(report);
    }
  }

  /**
   * Loaded from the target directory of the repository configuration.
   */
  protected InstallationReport getErrorReport() throws TranslatorException {
    if (errorReport == null) {
      errorReport = InstallationReport.load(getRepositoryContext().getTargetDir());
    }
    return errorReport;
  }

  /**
   * The client is labelled with the hook name in quotes, for example "'pre-commit' hook".
   */
  protected DaemonClient getHookRunner() throws TranslatorException {
    if (daemonClient == null) {
      daemonClient = new DaemonClient(
        getRepositoryContext(),
        getRepository(),
        getLog(), CommandContext.NONE,
        String.format("'%s' hook", getHookName())
      );
    }
    return daemonClient;
  }
}
