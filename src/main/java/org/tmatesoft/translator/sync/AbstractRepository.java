/*
 * Manages the local installation that links a repository root to its translation setup. It
 * resolves file locations through the Configuration passed in, loads repository config and
 * registration properties, opens Subversion sessions, and installs, shuts down or removes the
 * setup. Install and library steps push tasks onto a TaskQueue as they change files, so the queue
 * can later delete or restore them. Subclasses supply the state, location, configs,
 * prepareInstall, repository files and executeCommand. No config is held in fields:
 * getRepositoryConfig and getProperties call their loaders again on every call, and only the
 * authentication settings are kept between calls.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.auth.AuthenticationSettings;
import org.tmatesoft.translator.command.ProgressListener2;
import org.tmatesoft.translator.command.UnregisterCommand2;
import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.command.TranslationListener;
import org.tmatesoft.translator.command.WorkingCopyMarker;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.license.Registration;
import org.tmatesoft.translator.license.ReplicaResolver;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.tasks.DeleteTask;
import org.tmatesoft.translator.tasks.RenameTask;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.Snapshot;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;
import app.errors.RepoException;

public abstract class AbstractRepository {

  public static final String defaultName = "default";

  static {
    // The file, http(s) and svn protocols are registered once, before createSvnRepository opens
    // the first session.
    FSRepositoryFactory.setup();
    DAVRepositoryFactory.setup();
    SVNRepositoryFactoryImpl.setup(null);
  }

  private final Environment environment;

  /**
   * Source of every file and directory path used below, such as the work, lib, temp and run dirs,
   * the config and run config files, and the format, info, report and uuid files.
   */
  private final Configuration paths;
  /**
   * Starts as AuthenticationSettings.DEFAULT and can be replaced through the setter. It is read
   * each time createSvnRepository builds a session, so a change applies to sessions opened after
   * it.
   */
  protected AuthenticationSettings authenticationSettings;

  protected AbstractRepository(Environment environment, Configuration paths) {
    this.environment = environment;
    this.paths = paths;

    authenticationSettings = AuthenticationSettings.DEFAULT;
  }

  public Configuration getPaths() {
    return paths;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public File getRootDirectory() {
    return getPaths().getWorkDir();
  }

  public abstract TranslatorBase getState();
  public abstract Author getLocation() throws TranslatorException;
  public abstract ProjectTask getUserVisibleConfig();
  public abstract ProjectTask getActiveConfig();

  /**
   * False when the root is missing or is not a directory, and also when it holds no entries at
   * all. Any single file or subdirectory makes it true.
   */
  public boolean hasContent() {
    File root = getRootDirectory();
    if (!root.isDirectory()) {
      return false;
    }
    return IoUtils.listFilesSorted(root).length != 0;
  }

  /**
   * Reads the product info stored in the library directory, not the info of the running program.
   */
  public ProductInfo getFormatVersion() {
    return ProductInfo.loadFrom(getPaths().getLibDir());
  }

  /**
   * Returns true when the base location resolves to nothing; otherwise true only if it resolves to
   * the product dir, an environment marker exists and its binaries had to be installed there.
   */
  public boolean resolveRevisionRange(TranslationListener listener) throws TranslatorException {
    File repositoryRevFile = getRepositoryConfig().getRepository().resolveCommandFile(getRootDirectory());
    if (repositoryRevFile == null) {
      return true;
    }

    File productDir = getPaths().getLibDir();
    String absolutePath = repositoryRevFile.getAbsolutePath();
    // The two absolute paths are compared as plain strings, not canonical paths. Any other
    // directory therefore returns false before any marker is looked at.
    if (!productDir.getAbsolutePath().equals(absolutePath)) {
      return false;
    }

    WorkingCopyMarker appMarker = WorkingCopyMarker.fromInstallation(environment);
    final boolean hasAppMarker = appMarker != null;
    if (!hasAppMarker) {
      return false;
    }

    WorkingCopyMarker fileMarker = WorkingCopyMarker.fromDirectory(repositoryRevFile);
    final boolean fileMarkerIsNotNull = fileMarker != null;

    ProductInfo appVersion = appMarker.getVersion();
    ProductInfo markerVersion = (fileMarker == null) ? null : fileMarker.getVersion();

    // This boolean decides whether the listener is called at all, and it is also returned
    // unchanged.
    boolean matches = appMarker.installIfNeeded(repositoryRevFile);
    // The listener is told of an upgrade only when the file's marker is older than the app's, and
    // otherwise gets the app version; when nothing was installed it hears nothing.
    if (matches) {
      // Worked example: marker version 2 and app version 3 give a negative comparison, so
      // onSettingsChanged(2, 3) is called. Equal versions, or a missing directory marker, lead to
      // onSettingsLoaded(appVersion).
      if (markerVersion != null && markerVersion.compareWith(appVersion) < 0 && fileMarkerIsNotNull) {
        listener.onSettingsChanged(markerVersion, appVersion);
      } else {
        listener.onSettingsLoaded(appVersion);
      }
    }

    return matches;
  }

  /**
   * Temp file and run dir are queued for deletion before the info file is touched; each file
   * change pushes a task that the queue can use to undo it.
   */
  public void installRepository(TaskQueue queue) throws TranslatorException {
    // The subclass hook runs before any task is queued, so a failure there leaves the queue
    // untouched.
    prepareInstall();

    File info = getPaths().getRunConfigFile();

    queue.deleteFile(getPaths().getTempDir());
    queue.deleteFile(getPaths().getRunDir());

    try {
      if (info.exists()) {
        // Any current run config file is first moved aside to a ".backup" copy, so that the copy
        // below does not overwrite it.
        backupExistingFile(queue);
      }
      IoUtils.copyTo(getPaths().getConfigFile(), getPaths().getRunConfigFile());
      // This task is pushed only after the copy succeeds, so the queue never holds a delete for a
      // file that was never written.
      queue.push(new DeleteTask(getPaths().getRunConfigFile()));
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

  protected abstract void prepareInstall() throws TranslatorException;

  /**
   * Renames the run config file to the same name with ".backup" added, for example "x.conf" to
   * "x.conf.backup". It then records a RenameTask that can move it back.
   */
  private void backupExistingFile(TaskQueue queue) throws TranslatorException {
    File info = getPaths().getRunConfigFile();
    File infoBackup = new File(info.getParentFile(), info.getName() + ".backup");
    try {
      // A leftover backup is deleted first, so only the backup made by this call remains.
      if (infoBackup.exists()) {
        SVNFileUtil.deleteFile(infoBackup);
      }
      SVNFileUtil.rename(info, infoBackup);
    } catch (SVNException e) {
      throw TranslatorException.createFromCause(e);
    }

    queue.push(new RenameTask(infoBackup, info));
  }

  public LogQuery createLogQuery() {
    return new LogQuery(this);
  }

  public void updateAll(Date time, ISVNLogEntryHandler handler) throws TranslatorException {
    // Start times earlier than the recorded install time are raised to it. Each location then gets
    // the same clamped time, in the order the config lists them.
    time = clampToInstallTime(time);

    List<ChangeListener> list = listLocations(getRepositoryConfig());
    for (ChangeListener listener : list) {
      listener.update(time, handler);
    }
  }

  /**
   * Same as updateAll, but the time is passed through exactly as given, even if it is earlier than
   * the install time.
   */
  public void updateAllExact(Date time, ISVNLogEntryHandler handler) throws TranslatorException {
    List<ChangeListener> list = listLocations(getRepositoryConfig());
    for (ChangeListener listener : list) {
      listener.update(time, handler);
    }
  }

  /**
   * Runs the log from HEAD back to the revision in effect at the clamped timestamp, across the
   * whole repository config.
   */
  public void queryRevisionsSince(Date timestamp, ISVNLogEntryHandler handler) throws TranslatorException {
    timestamp = clampToInstallTime(timestamp);

    LogQuery query = createLogQuery();
    query.setConfig(getRepositoryConfig());
    query.setStartRevision(SVNRevision.HEAD);
    query.setEndRevision(SVNRevision.create(timestamp));
    query.log(handler);
  }

  /**
   * Worked example: with an install time of 10:00, a request for 09:00 becomes 10:00 and a request
   * for 11:00 stays 11:00. Without a stored install time the value is returned as is. The argument
   * must not be null whenever an install time exists, because before() is called on it.
   */
  private Date clampToInstallTime(Date timestamp) throws TranslatorException {
    Date date = getProperties().getTimestamp();
    if (date != null && timestamp.before(date)) {
      timestamp = date;
    }
    return timestamp;
  }

  /**
   * The URL is resolved from the config against the root directory. The caller owns the returned
   * session and must close it, as getLatestRevision does.
   */
  public SVNRepository createSvnRepository(RepositoryConfig config) throws SVNException, TranslatorException {
    SVNRepository repository = SVNRepositoryFactory.create(HookRepositoryUtil.resolveUrl(config, getRootDirectory()).getUrl());
    AuthenticationProvider auth = AuthenticationProvider.create(config, getAuthenticationSettings());
    // When the provider is null, no authentication manager is set and the session keeps the
    // library's default.
    if (auth != null) {
      repository.setAuthenticationManager(auth.getAuthenticationManager());
    }
    return repository;
  }

  public abstract RepositoryFiles getRepositoryFiles() throws ConfigException;

  /**
   * Each factory call creates a fresh helper bound to this repository; nothing is cached.
   */
  public TimeRange newStateWriter() {
    return new TimeRange(this);
  }

  public RegistrationInstaller newRevisionStore() {
    return new RegistrationInstaller(this);
  }

  public UnregisterCommand2 newRepositoryView() {
    return new UnregisterCommand2(this);
  }

  /**
   * Builds one ChangeListener per configured location, in the set's iteration order. An empty set
   * gives an empty list, and the returned list cannot be modified.
   */
  public List listLocations(RepositoryConfig config) {
    Set locations = config.getLocations();
    List listeners = new ArrayList(locations.size());

    for (Iterator iter = locations.iterator(); iter.hasNext();) {
      ConfigLocation location = (ConfigLocation) iter.next();
      listeners.add(new ChangeListener(this, config, location));
    }

    return Collections.unmodifiableList(listeners);
  }

  /**
   * Returns the listener of whichever location the set yields first, or null when the config has
   * no locations.
   */
  public ChangeListener findLocation(RepositoryConfig config) {
    List locations = listLocations(config);

    if (locations.isEmpty()) {
      return null;
    }

    return (ChangeListener) locations.get(0);
  }

  /**
   * Builds and loads the properties from disk on each call; changes are written only by an
   * explicit save.
   */
  public RepositoryConfig2 getProperties() throws TranslatorException {
    RepositoryConfig2 config = RepositoryConfig2.forRepository(getEnvironment(), getPaths());
    config.load();
    return config;
  }

  /**
   * Repairs the stored properties before returning them. A missing root URL is taken from
   * getLocation(), and a uuid that no longer names an entry is cleared. When no uuid is left,
   * sections from other registrations are merged in and the latest section becomes the uuid. The
   * result is saved in every case, even when nothing changed.
   */
  public RepositoryConfig2 loadProperties() throws TranslatorException {
    RepositoryConfig2 config = getProperties();

    if (config.getRootUrl() == null) {
      config.setRootUrl(getLocation());
    }

    String uuid = config.getUuid();
    if (uuid != null) {
      // Worked example: the uuid "A" is stored but no entry "A" exists, so the uuid is cleared.
      // The block below then picks a new one.
      if (!config.containsEntry(uuid)) {
        config.setUuid((String) null);
      }
    }

    if (config.getUuid() == null) {
      fillMissingLocations(config);
      config.setUuid(config.getLatestSection());
    }

    // Saving after the repairs means later plain getProperties calls see the filled root URL and
    // uuid.
    config.save();

    return config;
  }

  /**
   * Merges registration sections from every known source into mostRecent, without overwriting
   * sections already there.
   */
  private void fillMissingLocations(RepositoryConfig2 mostRecent) throws TranslatorException {
    List storedRegistrations = mostRecent.getRegistrations();

    LinkedHashSet unique = new LinkedHashSet();

    // Insertion order sets the priority: system node info first, then user node info when present,
    // then the stored registrations.
    unique.add(getEnvironment().getSystemNodeInfo());
    Registration current = getEnvironment().getUserNodeInfo();
    if (current != null) {
      unique.add(current);
    }

    // Stored registrations are walked from last to first, so the most recently stored ones come
    // earlier. The LinkedHashSet keeps only the first copy of a registration.
    for (int i = storedRegistrations.size() - 1; i >= 0; i--) {
      Registration registration = (Registration) storedRegistrations.get(i);
      if (!unique.contains(registration)) {
        unique.add(registration);
      }
    }

    for (Iterator iter = unique.iterator(); iter.hasNext();) {
      Registration registration = (Registration) iter.next();
      ReplicaResolver resolver = getEnvironment().loadConfiguration(registration);
      for (Iterator urlIter = mostRecent.getRootUrls().iterator(); urlIter.hasNext();) {
        Author repositoryId = (Author) urlIter.next();
        RepositoryConfig2 properties = resolver.loadRepository(repositoryId);
        properties.load();
        List sections = properties.getSectionNames();

        for (Iterator sectionIter = sections.iterator(); sectionIter.hasNext();) {
          String sectionName = (String) sectionIter.next();
          // A section already present is never replaced. When two sources both have section "s1",
          // the one visited first, the system node before the stored ones, wins.
          if (!mostRecent.containsEntry(sectionName)) {
            mostRecent.copyEntry(properties, sectionName);
          }
        }
      }
    }
  }

  public Snapshot getSnapshot() {
    Snapshot snapshot = new Snapshot(getPaths().getReportFile());
    snapshot.load();
    return snapshot;
  }

  public RepositoryFormat readFormat() throws TranslatorException {
    return RepositoryFormat.readFormat(getPaths().getFormatFile());
  }

  /**
   * Writes the program's current format. A current value of 0 deletes the format file instead of
   * writing it.
   */
  public void writeFormat() throws TranslatorException {
    RepositoryFormat.current.writeToFile(getPaths().getFormatFile()); 
  }

  /**
   * Checks only that the config file exists as a regular file; a directory at that path gives
   * false.
   */
  public boolean hasBackupFile() {
    return getPaths().getConfigFile().isFile();
  }

  public boolean hasInfoFile() {
    return getPaths().getRunConfigFile().isFile();
  }

  public boolean hasJournalFile() {
    return getPaths().getInfoFile().isFile();
  }

  public ConfigSnapshot loadRepositoryConfig() throws TranslatorException {
    ConfigSnapshot config = getPaths().getSvnSettings();
    config.loadConfig();
    return config;
  }

  /**
   * Parses the config from the paths on every call.
   */
  public RepositoryConfig getRepositoryConfig() throws ConfigException {
    return ConfigLoader.load(getPaths());
  }

  /**
   * Schedules removal of the library directory together with its "jna" subdirectory.
   */
  public void removeLibraryDir(TaskQueue queue) throws TranslatorException {
    // A null queue is replaced by TaskQueue.EMPTY, so callers may skip scheduling.
    if (queue == null) {
      queue = TaskQueue.EMPTY;
    }
    File libraryDir = getPaths().getLibDir();
    queue.deleteFile(libraryDir);
    queue.deleteFile(new File(libraryDir, "jna"));
    // The library directory is made writable right away, before the queued deletions run.
    getEnvironment().setWritable(true, new File[] {libraryDir});
  }

  /**
   * Copies the program's jars and native libraries into the library directory unless they are
   * there already; a library directory made here is queued for deletion. Nothing is copied when
   * the program does not run from its jars.
   */
  public void extractNativeLibs(TaskQueue queue) throws TranslatorException {
    WorkingCopyMarker marker = WorkingCopyMarker.fromInstallation(getEnvironment());
    if (marker == null) {
      return;
    }
    File libraryDir = getPaths().getLibDir();
    // The delete task is pushed only when the directory does not exist yet, so undoing never
    // removes a library directory that was there before.
    if (!libraryDir.exists()) {
      queue.push(new DeleteTask(libraryDir));
    }
    marker.installIfNeeded(libraryDir);
  }

  /**
   * Builds a trial license request for the current OS user, with a fixed purchase id and the
   * repository location as its id. A LicenseException from the checksum step is rethrown as
   * TranslatorException.
   */
  public LicenseRequest createLicenseRequest() throws TranslatorException {
    LicenseRequest request = new LicenseRequest();
    request.setTrial(true);
    request.setName(System.getProperty("user.name"));
    request.setPurchaseId("TRIAL");
    request.setRid(getLocation().toString());
    try {
      return request.withNewChecksum();
    } catch (LicenseException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

  /**
   * Opens a session only for this query. SVNException from opening or querying is wrapped in
   * TranslatorException.
   */
  public long getLatestRevision(RepositoryConfig config) throws TranslatorException {
    SVNRepository repository = null;
    try {
      repository = createSvnRepository(config);
      return repository.getLatestRevision();
    } catch (SVNException e) {
      throw TranslatorException.createFromCause(e);
    } finally {
      // If createSvnRepository fails, repository stays null and there is no session to close.
      if (repository != null) {
        repository.closeSession();
      }
    }

  }

  /**
   * Holds exclusive lock and sends shutdown command to the repository.
   */
  public void shutdown(boolean force, long timeout, StageListener listener, CommandContext origin) throws TranslatorException {
    RepositoryConfig config = resolveRepositoryConfig();
    FileLock lock = acquireLock(config, listener, origin);
    // A null lock means it could not be acquired; the daemon is not contacted in that case.
    if (lock == null) {
      throw ConfigurationException.createFormatted("Failed to obtain exclusive lock on '%s'.", getRootDirectory());
    }

    try {
      DaemonClient client = new DaemonClient(config, getPaths(), getEnvironment(), origin, "shutdown command");
      client.shutdown(force, timeout, listener);
    } finally {
      // The lock is released even when the shutdown call throws.
      lock.release();
    }
  }

  /**
   * Returns repository options or fails with the reason why options may not be found.
   */
  public RepositoryConfig resolveRepositoryConfig() throws TranslatorException {
    RepositoryConfig config;
    // The run config file takes precedence. Without it, the config file is needed, and the error
    // names either a missing root or missing configuration files.
    if (hasInfoFile()) {
      config = getRepositoryConfig();
    } else {
      if (!hasBackupFile()) {
        String pathForMessage = ConsoleReporter.quoteIfNeeded(getRootDirectory().getPath());
        if (!getRootDirectory().exists()) {
          throw ConfigurationException.createFormatted("Repository at %s doesn't exist.", pathForMessage);
        }
        throw ConfigurationException.createFormatted("Cannot find %s configuration files.", ProductInfo.getInstance().getName());
      }

      // The fallback reads the config through the settings snapshot instead of
      // ConfigLoader.load(getPaths()).
      ConfigSnapshot delayedConfig = loadRepositoryConfig();
      config = ConfigLoader.load(delayedConfig);
    }
    return config;
  }

  /**
   * Lock failures are reported through a LockFailureListener that wraps the stage listener and
   * config.
   */
  public FileLock acquireLock(RepositoryConfig config, StageListener listener, CommandContext origin) throws TranslatorException {
    return FileLock.acquireWithLocator(this, false, config, origin, new LockFailureListener(this, listener, config));
  }

  public abstract void executeCommand(boolean force, ProgressListener2 locationListener, StageListener listener, CommandContext client) throws TranslatorException;

  /**
   * Fails when the settings snapshot yields no config. Otherwise it reports each location through
   * a no-op progress listener with no cleanup options, then deletes the report file.
   */
  public void removeRepository() throws TranslatorException {
    ConfigSnapshot infoSnapshot = getPaths().getSvnSettings();
    RepositoryConfig config = ConfigLoader.load(infoSnapshot);
    if (config == null) {
      throw CommandException.create("'%s' is not a SubGit configured repository.", getRootDirectory());
    }

    // An empty option set means only outdated locations count as updated.
    updateLocations(config, EnumSet.<SvnCleanupOption>noneOf(SvnCleanupOption.class), ProgressListener2.NO_OP_PROGRESS);

    deleteBackupDir();
  }

  /**
   * Deletes the format file, the pre-commit hook, the config-dependent files when a config is
   * given, both config files and the temp dir. The result is true if any deletion happened. Each
   * deletion is tried because |= does not short-circuit, and failures are logged, not thrown.
   */
  protected boolean deleteRepositoryFiles(RepositoryConfig config) {
    boolean modified = false;
    modified |= deleteFileSilently(getPaths().getFormatFile());
    modified |= deleteFileSilently(getPaths().getPreCommitHook(getEnvironment().getOperatingSystem()));

    if (config != null) {
      modified |= deleteFileSilently(config.getTargetDir());
      modified |= deleteFileSilently(config.getRepository().getExecutable());

      File lockFile = PidFile.lockFileFor(config.getRepository().getExecutable());
      modified |= deleteFileSilently(lockFile);
    }

    modified |= deleteFileSilently(getPaths().getRunConfigFile());
    modified |= deleteFileSilently(getPaths().getConfigFile());

    // Only the temp dir is removed recursively; the other paths above use single-file deletion.
    modified |= deleteFileOrLog(getPaths().getTempDir());

    return modified;
  }

  /**
   * Removes the info file, the run config file and the report file. The first two throw on a
   * failed delete; the report deletion does not.
   */
  protected boolean deleteDataFiles() throws TranslatorException {
    boolean modified = deleteJournalFile();
    modified |= deleteInfoFile();
    modified |= deleteBackupDir();
    return modified;
  }

  /**
   * A null config triggers onEmpty only, without onBegin or onFinish. Otherwise the calls are
   * onBegin, then one onUpdated or onSkipped per location in list order, then onFinish.
   */
  protected void updateLocations(RepositoryConfig config, EnumSet includeOptions, ProgressListener2 listener) throws TranslatorException {
    if (config == null) {
      listener.onEmpty();
      return;
    }
    listener.onBegin();

    final List locations = listLocations(config);

    for (Iterator iterator = locations.iterator(); iterator.hasNext();) {
      ChangeListener location = (ChangeListener) iterator.next();

      boolean isModified = false;
      isModified |= location.isOutdated();
      // Options are checked only when some were given. With none, a location that is not outdated
      // is skipped.
      if (!includeOptions.isEmpty()) {
        isModified |= location.matches(includeOptions);
      }
      if (isModified) {
        listener.onUpdated(location.getLocationDir());
      } else {
        listener.onSkipped(location.getLocationDir());
      }
    }
    listener.onFinish();
  }

  /**
   * Non-recursive delete. Returns true only when the file existed and was deleted. A null or
   * missing file gives false, and a RepoException is logged and also gives false.
   */
  protected boolean deleteFileSilently(File file ) {
    if (file != null && file.exists()) {
      try {
        IoUtils.deleteFile(file);
        return true;
      } catch (RepoException e) {
        ErrorLog.getInstance().logException(e);
        return false;
      }
    }
    return false;
  }

  /**
   * Recursive delete that catches any Exception, logs it and returns false. Null or missing input
   * also gives false.
   */
  protected boolean deleteFileOrLog(File file ) {
    if (file != null && file.exists()) {
      try {
        IoUtils.deleteRecursively(file);
        return true;
      } catch (Exception e) {
        ErrorLog.getInstance().logException(e);
      }
    }
    return false;
  }

  /**
   * Targets the run config file. Returns false when it is absent, and wraps a failed delete in
   * ConfigurationException with the path.
   */
  protected boolean deleteInfoFile() throws TranslatorException {
    File file = getPaths().getRunConfigFile();
    if (!file.exists()) {
      return false;
    }

    try {
      IoUtils.deleteFile(file);
      return true;
    } catch (RepoException e) {
      throw ConfigurationException.create(e, "Failed to delete file '%s'", file);
    }
  }

  /**
   * Same pattern as deleteInfoFile, but for the info file returned by getInfoFile().
   */
  protected boolean deleteJournalFile() throws TranslatorException {
    File file = getPaths().getInfoFile();
    if (!file.exists()) {
      return false;
    }

    try {
      IoUtils.deleteFile(file);
      return true;
    } catch (RepoException e) {
      throw ConfigurationException.create(e, "Failed to delete file '%s'", file);
    }
  }

  /**
   * Recursively deletes the report file path. Returns true whenever it existed beforehand.
   */
  protected boolean deleteBackupDir() {
    File file = getPaths().getReportFile();
    if (!file.exists()) {
      return false;
    }
    
    IoUtils.deleteRecursively(file);
    return true;
  }

  /**
   * Rereads the repository config on every call.
   */
  public List getLocations() throws ConfigException {
    return listLocations(getRepositoryConfig());
  }


  public AuthenticationSettings getAuthenticationSettings() {
    return authenticationSettings;
  }

  /**
   * A new value affects only sessions created after this call.
   */
  public void setAuthenticationSettings(AuthenticationSettings authenticationSettings) {
    this.authenticationSettings = authenticationSettings;
  }

  public String readLicenseText() throws TranslatorException {
    try {
      // The bytes are decoded with the platform's default charset.
      return new String(IoUtils.readFileBytes(getPaths().getUuidFile()));
    } catch (RepoException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

}
