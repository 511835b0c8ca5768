package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.command.PathList;
import org.tmatesoft.translator.command.TranslationListener;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.commitgraph.CommitDiffTask;
import org.tmatesoft.translator.commitgraph.EntryIndexBuilder;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.hook.RejectedRef;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.tasks.ReverseOperationTask;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

import app.errors.CancelException;
import app.errors.CommitException;
import app.errors.RepoException;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;
import app.repo.ops.GitSvnContext;
import app.repo.ops.LayoutFetcher;
import app.repo.ops.Notifier;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.RetryBudget;
import app.soldevel.IoUtils;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.soldevel.RevisionMapper;
import app.soldevel.TreePair;

/**
 * One configured location of a repository: the Git repository it mirrors into and the work done
 * on it by install, import, fetch, uninstall and the daemon.
 */
public class ChangeListener {

  /**
   * Both keys sit in the product's section under the location id as subsection;
   * writeTranslatorSettings writes them and checkMinRevision and matchesSvnPath read them.
   */
  private static final String MINIMAL_REVISION_KEY = "minimalRevision";
  private static final String URL_KEY = "url";

  private final AbstractRepository repository;
  private final RepositoryConfig config;
  private final ConfigLocation location;

  public ChangeListener(AbstractRepository repository, RepositoryConfig config, ConfigLocation location) {
    this.repository = repository;
    this.config = config;
    this.location = location;
  }

  /**
   * Hands the location's Subversion credentials to the repository pool of an opened context; a
   * null provider leaves the default authentication in place.
   */
  public static void applyAuth(GitSvnContext context, AuthenticationProvider auth) {
    if (auth != null) {
      context.getRepository().getObjectCache().getPool().setAuthenticationManager(auth.getAuthenticationManager());
    }
  }

  public AbstractRepository getRepository() {
    return repository;
  }

  public RepositoryConfig getRepositoryConfig() {
    return config;
  }

  public ConfigLocation getLocation() {
    return location;
  }

  public File getGitDir() {
    return location.getGitRepositoryRoot();
  }

  public FileSource getLocationDir() {
    return FileSource.of(getGitDir());
  }

  public boolean isGitDirectory() {
    return getGitDir().isDirectory();
  }

  /**
   * Checks the directory's layout only, without opening the repository.
   */
  public boolean isGitRepository() {
    return RepositoryCache.FileKey.isGitRepository(getGitDir(), FS.DETECTED);
  }

  /**
   * True when the Git repository already holds branches of its own.
   */
  public boolean hasLocalChanges() throws TranslatorException {
    // A missing directory or one that is not a repository counts as having no branches, not as an
    // error.
    if (!isGitRepository()) {
      return false;
    }
    Repository git = openGitRepository();
    try {
      // Only refs under refs/heads count; tags and other refs do not.
      return !git.getRefDatabase().getRefs(Constants.R_HEADS).isEmpty();
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      git.close();
    }
  }

  public void deleteGitDir() {
    IoUtils.deleteRecursively(getGitDir());
  }

  /**
   * Moves the Git repository aside and returns where it went, so that it can be restored.
   */
  public FileMapping getRepositoryInfo() throws TranslatorException {
    return FileUtils.moveToBackup(getGitDir());
  }

  /**
   * The configured minimal revision may not lie beyond the latest Subversion revision.
   */
  public void validateConfig(long latestRevision) throws TranslatorException {
    // Equal values pass: a minimal revision of 100 with latest 100 is accepted, 101 is not.
    if (location.getMinimalRevision() > latestRevision) {
      throw ConfigurationException.createFormatted("Minimal revision %s of '%s' is greater than the latest revision %s of '%s'.",
          location.getMinimalRevision(), location.getLocationId(), latestRevision, config.getAhMapping());
    }
  }

  /**
   * Checks that the Subversion location exists; with a queue, a missing Git directory is created
   * through it so that a failed install removes it again.
   */
  public Remote checkRemote(TaskQueue queue) throws TranslatorException {
    SVNRepository svn = null;
    try {
      svn = repository.createSvnRepository(config);
      // The path is checked at the latest revision, so a location deleted in Subversion is
      // reported as missing.
      long latest = svn.getLatestRevision();
      if (svn.checkPath("", latest) == SVNNodeKind.NONE) {
        throw ConfigurationException.createFormatted("Subversion location '%s' does not exist.", config.getAhMapping());
      }
      // Without a queue, a missing Git directory is left missing.
      if (queue != null && !getGitDir().exists()) {
        queue.createDirectory(getGitDir());
      }
      // A repository at revision 0 has no commits yet, so hasRevisions is false only then.
      return new Remote(latest > 0);
    } catch (SVNException e) {
      // A failed connection and a failed lookup both surface as configuration errors.
      throw ConfigurationException.createFromCause(e);
    } finally {
      // svn stays null when the session could not be created, so only an opened session is closed.
      if (svn != null) {
        svn.closeSession();
      }
    }
  }

  /**
   * The minimal revision recorded in the Git repository must be the configured one.
   */
  public void checkMinRevision() throws TranslatorException {
    Repository git = openGitRepository();
    try {
      String recorded = git.getConfig().getString(getSettingsSection(), location.getLocationId(), MINIMAL_REVISION_KEY);
      // A repository without a recorded value passes the check.
      if (recorded != null && Long.parseLong(recorded) != location.getMinimalRevision()) {
        throw ConfigurationException.createFormatted("Git repository '%s' was translated from revision %s, but minimal revision %s is configured.",
            getGitDir(), recorded, location.getMinimalRevision());
      }
    } finally {
      git.close();
    }
  }

  /**
   * True when the Subversion URL recorded in the Git repository is the configured one.
   */
  public boolean matchesSvnPath(Configuration paths) throws TranslatorException {
    Repository git = openGitRepository();
    try {
      String recorded = git.getConfig().getString(getSettingsSection(), location.getLocationId(), URL_KEY);
      // String.valueOf turns a null mapping into "null", the same text writeTranslatorSettings
      // stores, so a null mapping still matches itself.
      return String.valueOf(config.getAhMapping()).equals(recorded);
    } finally {
      git.close();
    }
  }

  /**
   * Creates a bare Git repository and writes all the location's settings into it.
   */
  public void createRepository() throws TranslatorException {
    try {
      new FileRepository(getGitDir()).create(true);
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    }
    // Written in this order once the repository exists; a failure in a later step leaves the
    // earlier settings saved.
    writeTranslatorSettings();
    writeGitConfig();
    writeSvnConfig();
  }

  /**
   * Records the Subversion URL and the minimal revision the Git repository is translated from.
   */
  public void writeTranslatorSettings() throws TranslatorException {
    Repository git = openGitRepository();
    try {
      StoredConfig gitConfig = git.getConfig();
      gitConfig.setString(getSettingsSection(), location.getLocationId(), URL_KEY, String.valueOf(config.getAhMapping()));
      gitConfig.setLong(getSettingsSection(), location.getLocationId(), MINIMAL_REVISION_KEY, location.getMinimalRevision());
      // Until save runs, the new values live only in memory.
      gitConfig.save();
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      git.close();
    }
  }

  /**
   * Writes the Subversion remote with its URL and layout into the Git configuration.
   */
  public void writeGitConfig() throws TranslatorException {
    GitSvnContext context = openSession(RevisionListener.DEFAULT);
    try {
      context.configTask(new TreePair(HookRepositoryUtil.resolveUrl(config, repository.getRootDirectory()), null), location.getLayout().getMapping(), EntryKind.DEFAULT,
          getSyncOptions()).perform(ProgressMonitor.DEFAULT);
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      context.closeRepository();
    }
  }

  /**
   * Stores which Subversion properties the translation processes and, for a mirror inside a local
   * Subversion repository, that repository's path, which the Git hooks find it by.
   */
  public void writeSvnConfig() throws TranslatorException {
    GitSvnContext context = openSession(RevisionListener.DEFAULT);
    try {
      context.getRepository().getSvnState().saveSyncOptions(getSyncOptions());
      if (config.getAhMapping() == null) {
        context.getRepository().getSvnState().setSubsectionString("translator", EntryKind.DEFAULT.toString(), "path", repository.getRootDirectory().getAbsolutePath());
      }
      // A single save writes both the sync options and, when set, the path.
      context.getRepository().getSvnState().save();
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      context.closeRepository();
    }
  }

  private Notifier getSyncOptions() {
    return new Notifier(location.isProcessExternals(), location.isProcessIgnores(), location.isProcessEols(),
        location.isProcessTags(), false);
  }

  /**
   * Installs the pre-receive and post-receive hooks that hand pushes to the daemon.
   */
  public void installHooks(AuthenticationProvider auth) throws TranslatorException {
    PathList paths = PathList.ofBaseAndPath(repository.getRootDirectory(), config.getRepository().getJavaCommand());
    createHookManager().installGitHooks(paths, config.getSections(), config.isValidateOnly(), config.isQuiet());
  }

  /**
   * Copies the branches and tags of the Git repository given to clone from into the location's
   * repository, so that they are translated to Subversion; without one nothing happens.
   */
  public void handleFile(File source, long latestRevision, TranslationListener listener) throws TranslatorException {
    if (source == null) {
      return;
    }
    Repository git = openGitRepository();
    try {
      // The plus signs force the updates, so existing branches and tags are overwritten even when
      // the change is not a fast-forward.
      new Git(git).fetch().setRemote(source.getAbsolutePath())
          .setRefSpecs(new RefSpec("+refs/heads/*:refs/heads/*"), new RefSpec("+refs/tags/*:refs/tags/*")).call();
    } catch (GitAPIException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      git.close();
    }
  }

  /**
   * Makes the pre-receive hook print the report's message; it refuses pushes unless the report
   * enables Git. The queue gets the task that removes this hook again.
   */
  public void installBlockingHooks(TaskQueue queue, InstallationReport report) throws TranslatorException {
    createHookManager().setPreReceiveMessage(report.getDescription(), report.isGitEnabled(), false);
    queue.push(new ReverseOperationTask(repository.getRootDirectory(), getGitDir(), repository.getEnvironment(), config));
  }

  /**
   * Ends the blocking installed by installBlockingHooks: the message hook and its message are
   * removed, and where the daemon hooks are installed, their pre-receive hook comes back.
   */
  public void disableHooks() throws TranslatorException {
    HookManager hooks = createHookManager();
    // Read from the post-receive hook, because while blocking is on, the pre-receive hook is the
    // message hook.
    boolean daemonHooks = hooks.isFastHook(getLocationDir().getPostReceiveHook());
    hooks.removePreReceiveHook();
    if (daemonHooks) {
      installHooks(null);
    }
  }

  public void runTasks(TaskQueue queue) throws TranslatorException {
    queue.runAll();
  }

  /**
   * Removes the hooks; returns true when there were any.
   */
  public boolean isOutdated() throws TranslatorException {
    HookManager hooks = createHookManager();
    if (!hooks.areGitHooksInstalled()) {
      return false;
    }
    hooks.uninstallGitHooks();
    return true;
  }

  /**
   * Removes the translation data the options name; returns true when anything was removed.
   */
  public boolean matches(EnumSet options) throws TranslatorException {
    // Without a Git repository nothing is removed, not even the svn directory.
    if (!isGitRepository()) {
      return false;
    }
    boolean modified = false;
    if (options.contains(SvnCleanupOption.DELETE_SVN_DIRECTORY)) {
      File svnDir = getLocationDir().getSvnDir();
      if (svnDir.exists()) {
        IoUtils.deleteRecursively(svnDir);
        modified = true;
      }
    }
    Repository git = openGitRepository();
    try {
      if (options.contains(SvnCleanupOption.DELETE_SVN_REFS)) {
        // getRefs with a prefix returns names without that prefix, so the prefix is put back for
        // the update.
        for (Object name : git.getRefDatabase().getRefs(SvnRepository.REFS_PREFIX).keySet()) {
          RefUpdate update = git.updateRef(SvnRepository.REFS_PREFIX + name);
          update.setForceUpdate(true);
          update.delete();
          modified = true;
        }
      }
      if (options.contains(SvnCleanupOption.DELETE_SVN_CONFIG_OPTIONS)) {
        StoredConfig gitConfig = git.getConfig();
        String[][] sections = {
            {RemoteConfigs.SVN_REMOTE_KEY, EntryKind.DEFAULT.toString()},
            {RemoteConfigs.SVN_GIT_REMOTE_KEY, EntryKind.DEFAULT.toString()},
            {RemoteConfigs.SVN_REMOTE_SETTINGS_KEY, EntryKind.DEFAULT.toString()},
            {getSettingsSection(), location.getLocationId()}};
        for (String[] section : sections) {
          // Only subsections that exist are unset, so modified reports a real removal.
          if (gitConfig.getSubsections(section[0]).contains(section[1])) {
            gitConfig.unsetSection(section[0], section[1]);
            modified = true;
          }
        }
        // Saved even when nothing was unset.
        gitConfig.save();
      }
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      git.close();
    }
    return modified;
  }

  /**
   * Adds every file of the Git repository that the current user cannot write.
   */
  public void collectGitFiles(List result) {
    // Directories are reported too, not only plain files.
    collectNonWritable(getGitDir(), result);
  }

  private static void collectNonWritable(File file, List result) {
    if (!file.canWrite()) {
      result.add(file);
    }
    // listFiles returns null for a plain file or an unreadable directory, which ends the recursion
    // there.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        collectNonWritable(child, result);
      }
    }
  }

  /**
   * The Git refs the location's layout maps, with the commits they point to; a pushed ref update
   * of the given list replaces the ref's value or, when it deletes the ref, leaves the ref out.
   * A null list changes nothing.
   */
  public RefSnapshot createRefFilter(RepoContext context, List pushed) throws TranslatorException {
    RefResolver commits = RefResolver.resolve(context, pushed);
    EntryIndexBuilder builder = new EntryIndexBuilder();
    for (Object name : commits.getRefs()) {
      // Refs the layout does not map are left out.
      RefEntry entry = location.getLayout().getRefByRevision((BranchName) name);
      if (entry != null) {
        builder.addEntry(entry, commits.getCommit((BranchName) name));
      }
    }
    return builder.build();
  }

  /**
   * Moves each Git branch, tag and shelf of the layout forward to the commit translated for it
   * under the translation refs; a ref holding commits that are not translated yet stays where it
   * is. A branch or tag whose translation ref is gone and whose commit is in the attic (deleted in
   * Subversion) is deleted.
   */
  public void reconcileRefs() throws TranslatorException {
    GitSvnContext context = openSession(RevisionListener.DEFAULT);
    RevWalk walk = new RevWalk(context.getRepository().getRepository());
    try {
      RepoContext repo = context.getRepository();
      // Holds the commits of attic refs; the deletion pass below compares branch commits against
      // it.
      Set attic = new HashSet();
      for (Object name : repo.listRefs()) {
        BranchName translated = (BranchName) name;
        ObjectRef commit = repo.findBlob(translated);
        if (translated.getName().startsWith(AtticRefResolver.ATTIC_PREFIX)) {
          attic.add(commit);
        }
        BranchName visible = location.getLayout().toFetchRef(translated);
        if (visible == null) {
          continue;
        }
        ObjectRef current = repo.findBlob(visible);
        // A translation ref without a commit, or a visible ref already at that commit, needs no
        // update.
        if (commit == null || commit.equals(current)) {
          continue;
        }
        // Moves only forward: the visible ref is updated when it is missing or its commit is an
        // ancestor of the translated one, so commits made on the visible ref are not dropped.
        if (current == null || walk.isMergedInto(walk.parseCommit(current.getObjectId()), walk.parseCommit(commit.getObjectId()))) {
          RefUpdateOp.updateRef2(repo, visible, commit, false);
        }
      }
      // Runs after the first loop has collected every attic commit, so the check sees all of them.
      for (Object name : repo.listBranchRefs()) {
        BranchName translated = location.getLayout().toBranchRef((BranchName) name);
        if (translated != null && repo.findBlob(translated) == null && attic.contains(repo.findBlob((BranchName) name))) {
          RefUpdateOp.deleteRef(repo, (BranchName) name);
        }
      }
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      // The walk is released before the context closes the repository it reads from.
      walk.release();
      context.closeRepository();
    }
  }

  public void reconcileRefsAgain() throws TranslatorException {
    reconcileRefs();
  }

  /**
   * Refuses a push when a pushed ref of the layout no longer holds the value the push started
   * from, as happens when Subversion revisions were translated onto it in the meantime.
   */
  public void rejectOutdated(List pushed) throws TranslatorException {
    GitSvnContext context = openSession(RevisionListener.DEFAULT);
    try {
      RepoContext repo = context.getRepository();
      for (Object item : pushed) {
        RejectedRef update = (RejectedRef) item;
        // Refs outside the layout are never checked.
        if (location.getLayout().getRefByRevision(update.getRef()) == null) {
          continue;
        }
        ObjectRef current = repo.findBlobPeeled(update.getRef(), false);
        ObjectRef expected = update.getOldId().equals(ObjectRef.zero()) ? null : update.getOldId();
        // A null and a non-null value count as a mismatch; two nulls match.
        if (current == null ? expected != null : !current.equals(expected)) {
          throw TranslatorException.createFromCause(new CommitException(TranslatorException.createFormatted(
              "'%s' is out of date: it points to %s, not to %s.", update.getRef(), current, expected), true));
        }
      }
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      context.closeRepository();
    }
  }

  public LocationStateReport createHelper() {
    return new LocationStateReport(this);
  }

  public void runDiagnostics() {
    createHelper().printReport();
  }

  /**
   * Logs the location's revisions from HEAD back to the given time.
   */
  public void update(Date time, ISVNLogEntryHandler handler) throws TranslatorException {
    LogQuery query = repository.createLogQuery();
    query.setConfig(config);
    query.addPath(LogType.FROM_TRANSLATION_ROOT, location.getLocationId());
    // The log runs backwards, from HEAD down to the revision current at the given time.
    query.setStartRevision(SVNRevision.HEAD);
    query.setEndRevision(SVNRevision.create(time));
    query.log(handler);
  }

  /**
   * Opens the Git repository for translation, with revisions mapped through Git notes.
   */
  public GitSvnContext openSession(RevisionListener listener) throws TranslatorException {
    GitSvnContext context = null;
    try {
      context = GitSvnContext.open(getGitDir(), new NoAuthProvider(), null);
      context.getRepository().reopen();
      context.getRepository().setRevisionIndex(new GitNotesMetadataStorage(context.getRepository(), listener));
      return context;
    } catch (RepoException e) {
      // context is null when open itself fails, so only an opened context is closed.
      if (context != null) {
        context.closeRepository();
      }
      throw TranslatorException.createFromCause(e);
    }
  }

  /**
   * Translates the new Subversion revisions of the location into the Git repository.
   */
  public void syncWith(AuthenticationProvider auth, boolean initial, RevisionListener listener, CommandContext cancel) throws TranslatorException {
    // With no ignore rules and no retry budget, the fetcher keeps its defaults for both.
    fetch(auth, listener, cancel, null, null);
  }

  /**
   * Like syncWith, retrying a failed request as often as the setting allows; when the setting is
   * enabled, the commits its mapper already maps are reused.
   */
  public void syncTranslated(AuthenticationProvider auth, RevisionListener listener, CommandContext cancel, Setting setting) throws TranslatorException {
    // A disabled setting passes no mapper, but its count still sets the retry budget.
    fetch(auth, listener, cancel, setting.isEnabled() ? setting.getValue() : null, RetryBudget.of(setting.getCount()));
  }

  /**
   * Translates the Git commits of the option's branches that Subversion does not have yet into
   * Subversion revisions.
   */
  public void syncWithCallback(AuthenticationProvider auth, RevisionListener listener, CommandContext cancel, CommitOptions options) throws TranslatorException {
    GitSvnContext context = openSession(listener);
    try {
      applyAuth(context, auth);
      RepoContext repo = context.getRepository();
      CommitDiffTask task = new CommitDiffTask(repo);
      task.setSnapshot(createRefFilter(repo, options.getBranches()));
      task.setSnapshotSource(new BranchCommitCollector(location.getLayout()));
      task.setRefSource(location.getAuthorMapping());
      task.setResolver(new AtticRefResolver(location.getLayout()));
      task.setRefSpec(location.getLayout());
      task.setCacheHandle(auth);
      task.setTracker(options);
      task.perform(new ReplayListener(this, listener, cancel));
    } catch (CancelException e) {
      // A cancel surfaces as InternalException with the same message, not as a
      // TranslatorException.
      throw new InternalException(e, e.getMessage());
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      context.closeRepository();
    }
  }

  /**
   * Fetches from the configured minimal revision on, with the location's layout, author mapping
   * and glue fetch setting; git gc runs afterwards when the fetch asked for it.
   */
  private void fetch(AuthenticationProvider auth, RevisionListener listener, CommandContext cancel, RevisionMapper ignoreRules,
      RetryBudget retries) throws TranslatorException {
    // A one-element array lets ProgressFlagListener set the gc flag during the fetch.
    boolean[] gc = new boolean[1];
    GitSvnContext context = openSession(listener);
    try {
      applyAuth(context, auth);
      LayoutFetcher fetcher = context.layoutFetcher(EntryKind.ROOT);
      fetcher.setStartRevision(location.getMinimalRevision());
      fetcher.setStopOnCopy(location.isProcessLegacy());
      fetcher.setLogOptions(location.getAuthorMapping());
      fetcher.setRevisionResolver(new AtticRefResolver(location.getLayout()));
      fetcher.setSettings(new ProgressFlagListener(this, gc));
      // Only values that are given replace the fetcher's defaults.
      if (ignoreRules != null) {
        fetcher.setIgnoreRules(ignoreRules);
      }
      if (retries != null) {
        fetcher.setRetryPolicy(retries);
      }
      fetcher.perform(new CompletionListener(this, cancel));
    } catch (CancelException e) {
      throw new InternalException(e, e.getMessage());
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      context.closeRepository();
    }
    // gc runs only after the context is closed, so this session no longer holds the repository
    // open.
    if (gc[0]) {
      FileUtils.runGitGc(getGitDir());
    }
  }

  /**
   * Brings the Git branches, tags and shelves up to the translation once it is complete; a
   * failure is only logged.
   */
  public void refresh() {
    try {
      reconcileRefs();
    } catch (TranslatorException e) {
      ErrorLog.getInstance().logException(e);
    }
  }

  private Repository openGitRepository() throws TranslatorException {
    try {
      // The repository does not have to exist yet; callers close it, each in a finally block.
      return new FileRepository(getGitDir());
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

  private String getSettingsSection() {
    // All location settings share one section named after the product, keyed by location id.
    return ProductInfo.PRODUCT_SHORT_NAME;
  }

  private HookManager createHookManager() {
    return HookManager.createForGit(repository.getRootDirectory(), getGitDir(), repository.getEnvironment().getOperatingSystem(), config);
  }

  /**
   * What checkRemote found at the Subversion location.
   */
  public static class Remote {
    private final boolean hasRevisions;

    Remote(boolean hasRevisions) {
      this.hasRevisions = hasRevisions;
    }

    public boolean hasRevisions() {
      return hasRevisions;
    }
  }
}
