/*
 * Diagnostics command with three modes. Noop returns at once. Start mode runs the normal hook path
 * against the given repository, sends a packet that holds only the "test" command name, and then
 * waits for the daemon's pid file to disappear. The default mode logs into the working directory,
 * makes sure a repository exists at the given path (creating and installing into one if needed),
 * runs the daemon launch test the requested number of times, and deletes the repository afterwards
 * if it created it. createRepository throws until testRepository has been set.
 */
package org.tmatesoft.translator.hook;

import app.errors.CheckFailedException;
import app.soldevel.Check;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class DiagnosticsHook extends AbstractHook {

  private static final int DEFAULT_TIMES = 8;
  private static final int DEFAULT_WAIT_MINUTES = 30;
  public static final String HOOK_NAME = "test";

  /**
   * Package-visible so DiagnosticsArguments can read them and apply the fallback defaults.
   */
  static final Option REPOSITORY_OPTION = Option.create("repository", null, true, false);
  static final Option TIMES_OPTION = Option.create("times", null, true, false);
  static final Option WAIT_OPTION = Option.create("wait", null, true, false);
  static final Option NOOP_OPTION = Option.create("noop", null, false, false);
  private static final Option START_OPTION = Option.create("start", null, false, false);

  /**
   * DiagnosticsArguments.findOption searches this option set, which includes start.
   */
  static final Command OPTIONS = new OptionBuilder().setName(HOOK_NAME)
    .addOption(REPOSITORY_OPTION)
    .addOption(TIMES_OPTION)
    .addOption(WAIT_OPTION)
    .addOption(NOOP_OPTION)
    .addOption(START_OPTION)
    .build();

  public static ProcessFactory createFactory() {
    return ReflectiveProcessFactory.of(OPTIONS, DiagnosticsArguments.class, DiagnosticsHook.class);
  }

  /**
   * Set from the repository option before anything calls createRepository.
   */
  private File testRepository = null;
  /**
   * True only when ensureRepository made a new repository. Such a repository is deleted once the
   * tests in execute finish.
   */
  private boolean repositoryCreated = false;

  public DiagnosticsHook(DefaultProcessEnvironment environment, DiagnosticsArguments arguments) {
    super(environment, arguments);
  }

  @Override
  public void execute() throws TranslatorException {

    // Noop skips logging, repository lookup and daemon contact.
    if (((DiagnosticsArguments) getSettings()).hasOption(NOOP_OPTION))
      return;

    if (((DiagnosticsArguments) getSettings()).hasOption(START_OPTION)) {
      // Must be set before super.execute(), because createRepository throws while testRepository is
      // null.
      testRepository = ((DiagnosticsArguments) getSettings()).getRepositoryFile();
      super.execute();
      try {
        // A failed wait here is only printed, so start mode does not fail on it.
        awaitDaemonShutdown(getRepositoryContext().getRepository().getExecutable());
      } catch (CheckFailedException e) {
        e.printStackTrace();
      }
      return ;
    }

    // Logs go to the current working directory, not to the repository source directory that
    // AbstractHook.execute uses.
    ErrorLog.initFileLogger(
      HOOK_NAME + "-hook",
      new File("").getAbsoluteFile(),
      Level.ALL,
      true,
      false
    );

    testRepository = ((DiagnosticsArguments) getSettings()).getRepositoryFile();
    // Must run before getRepositoryRoot and the daemon tests, because it may create and install
    // the repository they use.
    ensureRepository();
    SectionSettings repo = getRepositoryContext().getRepository();
    getLog().configureTemporaryDirectory(getRepository().getTempDir(), repo.resolveCommandFile(getRepositoryRoot()));
    try {
      // Bypasses executeHook, so neither createRequest nor report verification runs in this mode.
      runDaemonTests();
    } finally {
      if (repositoryCreated)
        SVNFileUtil.deleteAll(testRepository, true);
   }
  }

  /**
   * Returns early for an existing repository. Otherwise it backs up whatever is at the path, then
   * installs into the new repository through a SubGit "install" run. A nonzero result becomes an
   * exception.
   */
  private void ensureRepository() throws TranslatorException {

    SvnRepository repository = SvnRepository.create(getRepository(), getLog());
    if (repository.isRepository())
      return;

    // Marks the repository for deletion once the tests in execute() finish.
    repositoryCreated = true;
    repository.backupExistingFile(TaskQueue.EMPTY);
    getOutput().printLine("New Subversion repository created at '%s'", getRepositoryRoot());
    if (new SubGit().run("install", getRepositoryRoot().getAbsolutePath()) != 0) {
      throw TranslatorException.createFormatted("Failed to install %s into repository %s",
        ProductInfo.getInstance().getReadableName(), getRepositoryRoot());
    }
  }

  /**
   * The counter starts at 0, so the default of 8 prints tests #0 through #7. Each run uses the
   * same client and timeout.
   */
  private void runDaemonTests() throws TranslatorException {
    for (int i = 0; i < ((DiagnosticsArguments) getSettings()).getTimes(); i++) {
      getOutput().printLine("Running daemon launch test #%s with timeout %s minutes",
        i, ((DiagnosticsArguments) getSettings()).getWaitMinutes());
      getHookRunner().test(getOutput(), ((DiagnosticsArguments) getSettings()).getTimeoutMillis());
    }
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected Packet createRequest() throws TranslatorException {
    // Only start mode sends a packet, because the default mode never calls executeHook.
    if (!((DiagnosticsArguments) getSettings()).hasOption(START_OPTION)) {
      throw TranslatorException.createFormatted("Hook diagnostics doesn't send packets to daemon");
    }
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommandName(HOOK_NAME);
    return Packet.fromMessage(builder.build());
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected void verifyReport(InstallationReport report) throws TranslatorException {
    // Not reached: checksErrorReport is false, so execute() never verifies the error report.
    throw TranslatorException.createFormatted("Hook diagnostics doesn't check error report");
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected int getExitCode() {
    return 0;
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected boolean checksErrorReport() {
    // False disables report verification and the progress lines in executeHook.
    return false;
  }

  @Override
  protected RepositoryLocator createRepository() throws TranslatorException {
    if (testRepository == null) {
      throw TranslatorException.createFormatted("Test repository is not generated");
    }
    // Locates the repository from the path given on the command line.
    return RepositoryLocator.forPath(testRepository);
  }

  /**
   * Sleeps in 10 ms steps and adds 10 to a counter each time, so it stops after 3000 sleeps even
   * though real time may be longer. An interrupt is logged and the loop continues. If the file
   * still exists, it fails through Check.fail.
   */
  private static void awaitDaemonShutdown(File pidFile) {
    long start = 0;
    while (pidFile.exists() && start < 1000 * 30) { //timeout 30s
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Check.getLogger().warn(e.getMessage(), e);
      }
      start += 10;
    }
    if (pidFile.exists()) {
      Check.fail("Daemon failed to shut down in 30 seconds, pid file still exists: " + pidFile);
    }
  }

}
