/*
 * Fetches an SVN remote into a separate detached repository and then joins it back into the main
 * one, in phases: checkout, fetch, join, finish. The current phase and fetch parameters are saved
 * in the main repository's SVN state after each step, so a later run can resume where the last one
 * stopped. execute either just clears that saved state, or loads and validates it in
 * prepareDetached and then runs the remaining phases. The detached repository is opened lazily
 * from the working copy's detached directory and cached.
 */
package app.repo.ops;

import app.soldevel.BranchEntry;
import app.soldevel.RemoteConfigs;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.errors.RepoException;

import java.io.File;

public class DetachedFetch extends AbstractOperation {

  /**
   * Name under which the remote is registered as a backup entry in the branch layout.
   */
  public static final String REMOTE_BACKUP_NAME = "backup-remote";

  private SyncContext state;

  private final boolean detached;

  private final boolean checkout;

  private final boolean force;

  private final boolean prune;

  private final FetchOptions fetcher;

  private EntryKind remoteRef;

  private Branch trackingRef;

  private long lastRevision;

  private SyncStage phase;

  private StepObserver listener;

  private ProgressListener filter;

  private long depth;

  private RepoContext repositoryHandle;

  /**
   * check true makes execute only clear the saved state. checkout is true, so when continuing,
   * prepareDetached demands an existing saved fetch.
   */
  public DetachedFetch(RepoContext repository, boolean check, FetchOptions give) {
    super(repository);
    this.detached = check;
    this.checkout = true;
    this.prune = false;
    this.force = false;
    this.fetcher = give;
    this.state = SyncContext.createDefault();
  }

  /**
   * Continues a saved fetch. pack true skips the fetch phase and join true skips the join phase.
   */
  public DetachedFetch(RepoContext repository, boolean pack, boolean join, FetchOptions retrieve) {
    super(repository);
    this.checkout = true;
    this.detached = false;
    this.force = pack;
    this.prune = join;
    this.fetcher = retrieve;
    this.state = SyncContext.createDefault();
  }

  /**
   * Starts a new fetch; checkout false lets prepareDetached accept an absent saved state. Any
   * saved state must match this URL, branch and start revision exactly.
   */
  public DetachedFetch(RepoContext repository, EntryKind svnUrl, Branch branch, long startRevision,
                       boolean parsePackOptions, boolean joinOnly, FetchOptions retrieve) {
    super(repository);
    this.checkout = false;
    this.detached = false;
    this.remoteRef = svnUrl;
    this.trackingRef = branch;
    this.lastRevision = startRevision;
    this.force = parsePackOptions;
    this.prune = joinOnly;
    this.fetcher = retrieve;
    this.state = SyncContext.createDefault();
  }

  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    if (detached) {
      resumeRun();
    } else {
      prepareDetached();
      runPhases(monitor);
    }
  }

  @Override
  protected void prepare() {

  }

  public void setListener(StepObserver observer) {
    this.listener = observer;
  }

  public void setFilter(ProgressListener filter) {
    this.filter = filter;
  }

  public SyncContext getState() {
    return state;
  }

  public void setState(SyncContext state) {
    this.state = state;
  }

  public void setDepth(long depth) {
    this.depth = depth;
  }

  private void runPhases(ProgressMonitor monitor) throws RepoException {
    checkRemoteAlive();
    // Cases fall through on purpose, so resuming at any phase runs every later one. For example,
    // from DETACHED_FETCH with force and prune both false, it fetches and then joins, ending at
    // FINISHED. If force and prune are both true, neither step runs, the phase stays unchanged and
    // the state is kept.
    switch (phase) {
      case NOT_STARTED:
      case DETACHED_CHECKOUT:
        Check.requireNonNull(trackingRef);
        checkoutDetached(trackingRef, lastRevision, monitor);
        phase = SyncStage.DETACHED_FETCH;
        setPhase(phase);
      case DETACHED_FETCH:
        if (!force) {
          fetchDetached(monitor);
          phase = SyncStage.DETACHED_JOIN;
          setPhase(phase);
        }
      case DETACHED_JOIN:
        if (!prune) {
          joinDetached(monitor);
          phase = SyncStage.FINISHED;
          setPhase(phase);
        }
        break;
      default:
        break;
    }
    // Saved state is cleared only after the join phase has completed.
    if (phase == SyncStage.FINISHED) {
      finish();
    }
  }

  private void checkRemoteAlive() throws RepoException {
    BranchEntry entry = repo.getSvnLayout().getRequiredRemote(remoteRef);
    CommitInfo commits = repo.openRemote(entry);
    // A remote with no revisions has nothing to fetch. The state is cleared and the phase set to
    // FINISHED, which the switch then passes through its default case.
    if (commits.getLatestRevision() <= 0) {
      phase = SyncStage.FINISHED;
      finish();
    }
  }

  private void prepareDetached() throws RepoException {
    GitSvnConfig config = repo.getSvnState();
    EntryKind configSvnUrl = config.getDetachedRemote();
    // A saved fetch exists exactly when the SVN state records a detached remote.
    boolean detached = configSvnUrl != null;
    if (checkout && !detached) {
      throw new RepoException("Cannot continue detached fetch: it is not started");
    }
    if (!checkout && detached) {
      Branch configTrackingBranch = config.getDetachedBranch(configSvnUrl);
      long startRevision = config.getDetachedRevision();
      if (!org.apache.commons.lang.ObjectUtils.equals(configTrackingBranch, trackingRef) ||
              !org.apache.commons.lang.ObjectUtils.equals(configSvnUrl, remoteRef) || startRevision != lastRevision) {
        throw new RepoException("Cannot start detached fetch: you should continue or abort the previous one" +
                (configTrackingBranch != null ? " (" + configTrackingBranch.getPath() + ", " + (startRevision == -1 ?
                        "HEAD" : "r" + startRevision) + ")" : ""));
      }
    }
    // Fresh start: there is no saved phase to load, so the run begins at NOT_STARTED and needs a
    // remote URL.
    if (!detached) {
      phase = SyncStage.NOT_STARTED;
      Check.requireNonNull(this.remoteRef);
      return;
    }
    if (this.remoteRef == null) {
      this.remoteRef = configSvnUrl;
    }
    trackingRef = config.getDetachedBranch(configSvnUrl);
    lastRevision = config.getDetachedRevision();
    phase = config.getDetachedState();
    // An interrupted checkout resumes by registering the backup remote in the main layout again
    // and saving the layout.
    if (phase == SyncStage.DETACHED_CHECKOUT) {
      BranchEntry backup = new BranchEntry(repo, configSvnUrl, config, REMOTE_BACKUP_NAME);
      RemoteConfigs index = repo.getSvnLayout();
      index.addRemote(backup);
      index.save(repo, repo.getSvnConfig(), config);
    }
    // A saved fetch without a branch or a phase cannot be resumed, so the run stops before any
    // phase runs.
    if (trackingRef == null || phase == null) {
      throw new RepoException("Bad detached fetch state format: abort or repair it manually");
    }
    // Copies the saved fetch settings into this run's context so resumed steps use the original
    // options.
    config.readDetachedFrom(state.getSettings());
  }

  @Override
  protected void initialize() {
    setListener(StepObserver.NONE);
  }

  /**
   * Checks out the detached copy of the branch at the given revision.
   */
  private void checkoutDetached(Branch branch, long lastRevision, ProgressMonitor monitor) throws RepoException {
    // The phase is saved before the checkout starts, so an interrupted checkout resumes here. The
    // remote, branch and revision saved next are what prepareDetached compares on a later start.
    phase = SyncStage.DETACHED_CHECKOUT;
    setPhase(phase);
    GitSvnConfig config = repo.getSvnState();
    config.setDetached(this.remoteRef, this.trackingRef, lastRevision);
    config.writeDetachedTo(state.getSettings());
    config.save();
    AttributeCheckout checkout = new AttributeCheckout(repo, EntryKind.DEFAULT, branch, lastRevision, fetcher);
    checkout.setMode(listener);
    checkout.setOptions(state);
    checkout.perform(monitor);
  }

  private void fetchDetached(ProgressMonitor monitor) throws RepoException {
    phase = SyncStage.DETACHED_FETCH;
    setPhase(phase);
    EntryKind bootHostUrl = this.remoteRef;
    // When the detached repository has no remote for this URL yet, it is configured from a backup
    // entry. The repository is reopened after the config task and again after saving the layout,
    // so each later read sees the new configuration.
    boolean checkoutBackup = getRepository().getSvnLayout().getRemote(bootHostUrl) == null;
    if (checkoutBackup) {
      BranchEntry localBackup = new BranchEntry(repo, this.remoteRef, repo.getSvnState(), REMOTE_BACKUP_NAME)
              .withRepository(getRepository());
      Layout bootOptions = localBackup.getBranchConfig();
      BranchEntry storedBranch = new BranchEntry(bootHostUrl, localBackup.getUrlHead(), bootOptions,
              localBackup.getRootUrl(), localBackup.getRewriteUuid(), true).withRepository(getRepository());

      ConfigTask checkout = new ConfigTask(getRepository(), localBackup.getUrlHead(), bootOptions, bootHostUrl, repo.getSvnState().getSyncOptions());
      checkout.perform(monitor);

      getRepository().reopen();
      RemoteConfigs index = getRepository().getSvnLayout();
      index.addRemote(storedBranch);
      index.save(getRepository(), getRepository().getSvnConfig(), getRepository().getSvnState());
      getRepository().reopen();
    }
    fetchUntilCurrent(monitor);
  }

  /**
   * Pull until the repository and detached repository are consistent.
   */
  private void fetchUntilCurrent(ProgressMonitor monitor) throws RepoException {
    BranchEntry primaryEntry = repo.getSvnLayout().getRequiredRemote(remoteRef);
    CommitInfo main = repo.openRemote(primaryEntry);
    BranchEntry detachedEntry = getRepository().getSvnLayout().getRequiredRemote(remoteRef);
    CommitInfo detachedRepository = getRepository().openRemote(detachedEntry);
    // retries counts consecutive transient failures. The loop ends by returning once the detached
    // side has caught up, or by throwing after maxRetries failures in a row.
    int retries = 0;
    int maxRetries = 2;
    RepoException lastException = null;
    int flips = 0;
    while (true) {
      if (retries < maxRetries) {
        long detachedRevision = main.getLastFetchedRevision();
        long startedRevision = detachedRepository.getLastFetchedRevision();
        // Caught up means the detached repository's last fetched revision has reached the main
        // repository's. The main side can move on during a fetch, so the check repeats after every
        // pass.
        if (startedRevision >= detachedRevision) {
          return;
        }
        if (flips > 0) {
          Check.getLogger().info("The detached repository has been cloned to revision " + startedRevision +
                  " but the latest fetched revision of the main repository is now " + detachedRevision
                  + ", run background fetch once again to reach that revision (" + flips + " fetches are already performed)");
        }
        phase = SyncStage.DETACHED_FETCH;
        setPhase(phase);

        LayoutFetcher task = new LayoutFetcher(getRepository(), detachedEntry.getRemoteName(), fetcher);
        task.setSyncContext(state.copy());
        FetchSettings settings = state.getSettings();
        // A target revision of -1 means none was set. Otherwise it is raised to at least the main
        // revision: target 100 with main at 120 gives 120, both for this task and in the shared
        // settings.
        if (settings.getTargetRevision() != -1) {
          long commit = Math.max(settings.getTargetRevision(), detachedRevision);
          task.setStartRevision(commit);
          settings.setTargetRevision(commit);
        }
        task.setProperty(null);
        task.setFilter(null);
        task.setSettings(listener);
        task.setProgressListener(filter);
        if (depth != 0) {
          task.setRevisionLimit(depth);
        }
        if (startedRevision > 0) {
          task.setEndRevision(-1);
        }
        try {
          task.perform(monitor);
        } catch (RepoException e) {
          String msg = e.getMessage();
          if (msg != null) {
            // Only these three message fragments count as transient; any other failure, or one
            // with no message, is rethrown at once.
            if (msg.contains("Malformed network data") || msg.contains("Connection reset") || msg.contains("Compression of svndiff data failed")) {
              lastException = e;
              long mainRevision = main.getLastFetchedRevision();
              // If the main repository advanced past the revision read at the start of this pass,
              // the counter restarts. It then becomes 1, so the loop keeps trying while the main
              // side keeps moving.
              if (detachedRevision != -1 && mainRevision != -1 && mainRevision > detachedRevision) {
                retries = 0;
              }
              retries++;
              continue;
            }
          }
          throw e;
        }
        // A successful pass clears the failure state. The loop then runs again to recheck the
        // revisions, and flips counts the completed passes for the log message.
        retries = 0;
        lastException = null;
        if (depth != 0) {
          // repositoryHandle is already set here because getRepository was called above.
          Check.getLogger().info("Packing " + repositoryHandle.getWorkingCopy().getWorkTree().getName() + " for better performance.");
          fetcher.configure(getRepository(), true, false);
        }
        flips++;
        continue;
      }
      break;
    }
    // Reached only after maxRetries consecutive transient failures; the last failure is kept as
    // the cause.
    String msg = lastException != null && lastException.getMessage() != null ? lastException.getMessage() : "Malformed network data";
    throw new RepoException(msg, lastException);
  }

  /**
   * Brings the detached repository up to date, packs it and joins it into the main repository.
   */
  private void joinDetached(ProgressMonitor monitor) throws RepoException {
    // The join needs the detached repository fully caught up first, so it fetches again before
    // packing and copying the configuration into the main repository.
    fetchUntilCurrent(monitor);
    monitor.update(1, 10);
    phase = SyncStage.DETACHED_JOIN;
    setPhase(phase);
    fetcher.configure(getRepository(), true, true);
    fetcher.copyConfig(getRepository(), repo);
  }

  /**
   * Written to the SVN state and saved at once, so a crash leaves the last step that was started
   * on disk.
   */
  private void setPhase(SyncStage phase) throws RepoException {
    GitSvnConfig config = repo.getSvnState();
    config.setDetachedState(phase);
    config.save();
  }

  /**
   * Continuing a detached run only discards the saved fetch state; no phase runs.
   */
  private void resumeRun() throws RepoException {
    finish();
  }

  private void finish() throws RepoException {
    GitSvnConfig config = repo.getSvnState();
    config.unsetDetached();
    config.save();
  }

  /**
   * Opened on first use from the working copy's detached directory and reused afterwards.
   */
  private RepoContext getRepository() throws RepoException {
    if (repositoryHandle == null) {
      File repositoryPath = repo.getWorkingCopy().getDetachedRepoDir();
      repositoryHandle = repo.withDirectory(repositoryPath);
    }
    return repositoryHandle;
  }
}
