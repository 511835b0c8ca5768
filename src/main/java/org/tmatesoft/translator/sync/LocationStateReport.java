/*
 * Writes a diagnostic dump for one location to the error log, covering Subversion and Git history,
 * configuration and registration data. An optional failure set through withFailure is logged
 * first. printReport then writes labeled sections in a fixed order: recent svn log, git commit
 * walk, the user and active config files, registration properties and the error report file. Each
 * section catches its own errors, so one failing section does not stop the later ones.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.commitgraph.CommitVisitor;
import org.tmatesoft.translator.commitgraph.DiffBuilder;
import org.tmatesoft.translator.commitgraph.PushedNodeFactory;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.RepoContext;
import app.errors.RepoException;

/*
 * Dumps current replication state of a location
*/
public class LocationStateReport {
  /**
   * Caps both the svn log entries and the git commit walk at 16 per report.
   */
  private static final int LOG_BATCH_SIZE = 16;

  /**
   * Supplies the repository, config, git dir and session used by every section.
   */
  private final ChangeListener location;
  /**
   * Optional cause logged at the start of the report; null means none.
   */
  private Throwable failure;

  public LocationStateReport(ChangeListener location){
    this.location = location;
  }

  public ConfigLocation getLocation() {
    return location.getLocation();
  }

  private AbstractRepository getRepository() {
    return location.getRepository();
  }

  public Throwable getFailure() {
    return failure;
  }

  /**
   * Returns this so a caller can set the failure and print in one expression.
   */
  public LocationStateReport withFailure(Throwable tr) {
    failure = tr;
    return this;
  }

  /**
   * Collects repository metadata and writes it to the error log.
   */
  public void printReport(){
    ErrorLog.getInstance().logInfo("######### LOCATION STATE REPORT ############");
    Throwable fail = getFailure();
    if (fail != null) {
      ErrorLog.getInstance().logException(fail);
    }

    //1. svn log
    try {
      // The first two sections can throw checked exceptions, so each is wrapped in its own
      // Throwable catch. The later ones catch their errors internally.
      queryLog(LOG_BATCH_SIZE, new LogEntryPrinter());
    } catch (Throwable e) {
      ErrorLog.getInstance().logException(e);
    }

    //2. git log
    ErrorLog.getInstance().logInfo("############## GIT LOG #############");
    try {
      dumpGitLog();
    } catch (Throwable e) {
      ErrorLog.getInstance().logException(e);
    }

    //3. User visible repository config
    ErrorLog.getInstance().logInfo("#########  USER VISIBLE REPOSITORY CONFIG  ############");
    // The user config file is the source that installRepository copies to the active run config
    // file, so these two dumps show both copies.
    dumpUserConfig();

    //4. Active repository config
    ErrorLog.getInstance().logInfo("#########  ACTIVE REPOSITORY CONFIG  ############");
    dumpActiveConfig();

    //5. Registration data
    ErrorLog.getInstance().logInfo("#########  REGISTRATION DATA  ############");
    dumpRegistrationData();

    //6. Error report
    ErrorLog.getInstance().logInfo("#########  ERROR REPORT  ############");
    dumpErrorReport();

    ErrorLog.getInstance().logInfo("#########  GIT TO SVN FAILURE REPORT END  ############");
  }

  private void queryLog(long limit, ISVNLogEntryHandler handler) throws TranslatorException {
    // The log is limited to this location's path relative to the translation root, and runs newest
    // first from HEAD.
    String path = getLocation().getLocationId();
    ErrorLog.getInstance().logFormatted("Start svn log for location '%s'", path);
    LogQuery query = getRepository().createLogQuery();
    query.addPath(LogType.FROM_TRANSLATION_ROOT, path);
    query.setLimit(limit);
    query.setStartRevision(SVNRevision.HEAD);
    query.applyDefaults();
    query.log(handler);
  }

  private void dumpGitLog() throws IOException, TranslatorException {
    // setup() completes the builder's settings before build() opens the repository at the
    // location's git dir.
    RepositoryBuilder builder = new RepositoryBuilder().setGitDir(location.getGitDir());
    builder.setup();

    ObjectReader reader = builder.build().newObjectReader();
    // Both walkers share one ObjectReader, and the tree walk is recursive so nested trees are
    // entered. Both walkers are released in the finally block.
    TreeWalk treeWalk = new TreeWalk(reader);
    treeWalk.setRecursive(true);

    RevWalk revWalk = new RevWalk(reader);
    try {
      traverseCommits(LOG_BATCH_SIZE, new TreeVisitor(treeWalk, revWalk));
    } finally {
      treeWalk.release();
      revWalk.release();
    }
  }

  private void traverseCommits(int batchSize, CommitVisitor visitor) throws TranslatorException {
    try {
      // Opens the location's session with RevisionListener.DEFAULT, then walks commits through a
      // DiffBuilder in batches of batchSize. RepoException is wrapped in TranslatorException.
      RepoContext context = location.openSession(RevisionListener.DEFAULT).getRepository();
      RepositoryContext repositoryContext = getLocation().getLayout();

      PushedNodeFactory source = new PushedNodeFactory(context);
      BranchCommitCollector branchCollector = new BranchCommitCollector(repositoryContext);

      RefSnapshot filter = location.createRefFilter(context, null);
      DiffBuilder traversal = new DiffBuilder(context, source, Collections.emptyList(), filter, branchCollector);
      traversal.walkCommits(batchSize, visitor);
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

  private void dumpErrorReport() {
    RepositoryConfig options = location.getRepositoryConfig();
    File file;
    // Without repository options, the error log dir from the paths is dumped instead of the
    // configured target dir.
    if (options != null) {
      file = options.getTargetDir();
    } else {
      ErrorLog.getInstance().logInfo("Repository options are not available.");
      file = getRepository().getPaths().getErrorLogDir();
    }
    dumpFile(file);
  }

  /**
   * Never throws. A missing file logs a notice, and any read failure is logged together with the
   * path.
   */
  private void dumpFile(File file) {
    try {
      if (!file.exists()) {
        ErrorLog.getInstance().logFormatted("File '%s' does not exist", file);
        return;
      }

      String contents = SVNFileUtil.readFile(file);
      ErrorLog.getInstance().logInfo(contents);
    } catch (Throwable e) {
      ErrorLog.getInstance().logThrowable(e, "Failed to load file '%s'", file);
    }
  }

  /**
   * The journal path is kept only for the failure message; the info is read through
   * RepositoryConfig2.
   */
  private void dumpRegistrationData() {
    File file = null;
    try {
      AbstractRepository repository = getRepository();
      Configuration paths = repository.getPaths();
      // The path is kept so a failure message can name it. When loading fails before this
      // assignment, String.valueOf prints "null".
      file = paths.getInfoFile();

      RepositoryConfig2 config = RepositoryConfig2.forRepository(repository.getEnvironment(), paths);
      config.load();

      ErrorLog.getInstance().logFormatted("Repository id: %s", config.getRootUrl());
      ErrorLog.getInstance().logFormatted("Initial revision: %s", config.getSequence());
      ErrorLog.getInstance().logFormatted("Installation time: %s", config.getTimestamp());
      String uuid = config.getUuid();
      ErrorLog.getInstance().logFormatted("Active license id: %s", uuid);
      // License details are logged only when an active id exists.
      if (uuid != null) {
        ErrorLog.getInstance().logFormatted("User name: %s", config.getUser(uuid));
        ErrorLog.getInstance().logFormatted("Purchase id: %s", config.getPassword(uuid));
        ErrorLog.getInstance().logFormatted("Registration date: %s", config.getLastSync(uuid));
        ErrorLog.getInstance().logFormatted("Expiration date: %s", config.getCreatedDate(uuid));
        ErrorLog.getInstance().logFormatted("Supported versions: %s", config.getProtocol(uuid));
        ErrorLog.getInstance().logFormatted("Supported repository id: %s", config.getParentUrl(uuid));
      }
      ErrorLog.getInstance().logFormatted("Registries: %s", config.getRegistrations());


    } catch(Throwable th) {
      ErrorLog.getInstance().logThrowable(th, "Failed to read repository info file '%s'", String.valueOf(file));
    }
  }

  private void dumpUserConfig() {
    dumpFile(getRepository().getPaths().getConfigFile());
  }

  private void dumpActiveConfig() {
    dumpFile(getRepository().getPaths().getRunConfigFile());
  }

}
