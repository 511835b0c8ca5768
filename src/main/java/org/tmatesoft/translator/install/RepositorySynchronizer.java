/*
 * Ties an AbstractRepository to its RepositoryConfig and drives fetch and push across every
 * location it lists. The authentication provider is built lazily and reused by later calls on the
 * same object. fetch and push time each location and, on the first failure, print that location's
 * report and rethrow, so the remaining locations are skipped. Static helpers build the
 * CommitOptions and Setting values those syncs use.
 */
package org.tmatesoft.translator.install;

import app.soldevel.RevisionMapper;
import app.repo.ops.GitSvnContext;
import app.repo.ops.AuthStrategy;
import app.repo.ops.TransactionMode;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncThread;
import org.tmatesoft.translator.daemon.SyncWorker;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.BranchCommitMap;
import org.tmatesoft.translator.sync.ChangeListener;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.CommitOptions;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.LookupMode;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.sync.Setting;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySynchronizer implements RepositoryFiles {
    private static final int MAX_RETRIES = 3;
    /**
     * Passed as the third Setting argument by createResult.
     */
    private static final int DEFAULT_LIMIT = 3;

    private final AbstractRepository repository;
    private final RepositoryConfig svnConfig;
    /**
     * Null until the first getMappings call and reused afterwards.
     */
    private AuthenticationProvider mappingCache;

    public static RepositorySynchronizer fromTranslator(
            AbstractRepository repository) throws ConfigException {
        return create(repository, repository.getRepositoryConfig());
    }

    public static RepositorySynchronizer create(AbstractRepository repository,
            RepositoryConfig config) {
        return new RepositorySynchronizer(repository, config);
    }

    private RepositorySynchronizer(AbstractRepository repository,
            RepositoryConfig config) {
        this.repository = repository;
        this.svnConfig = config;
    }

    public AbstractRepository getTranslator() {
        return repository;
    }

    public RepositoryConfig getSvnConfig() {
        return svnConfig;
    }

    public Configuration getRepositoryConfig() {
        return repository.getPaths();
    }

    public File getBaseDir() {
        return this.repository.getRootDirectory();
    }

    public SyncWorker resolveFile(Daemon daemon) {
        // Each call creates a new SyncThread bound to this object.
        return new SyncThread(daemon, this);
    }

    public AuthenticationProvider getMappings() throws TranslatorException {
        if (mappingCache == null) {
            mappingCache = AuthenticationProvider.create(getSvnConfig(),
                    repository.getAuthenticationSettings());
        }
        return mappingCache;
    }
    
    public void fetch(RevisionListener revisionListener) throws TranslatorException {
    	ErrorLog.getInstance().logInfo("Repository fetch started.");
        // Despite the name, this value is taken from currentTimeMillis and logged in milliseconds.
        long repositoryNanoTime = System.currentTimeMillis();
        List<ChangeListener> locations = repository.listLocations(svnConfig);
        for (ChangeListener change : locations) {
                long time = System.currentTimeMillis();
                try {
                    AuthenticationProvider auth = getMappings();
                    change.syncTranslated(auth, revisionListener,
                    		CommandContext.NONE, fetchLocation(change, auth));
                    time = System.currentTimeMillis() - time;

                    ErrorLog.getInstance().logFormatted(
                            "Location '%s' fetch completed, fetch took %s ms.",
                            change.getGitDir(), time);
                } catch (Throwable ex) {
                    // The location's failure report is printed before the exception is wrapped and
                    // thrown.
                    change.createHelper().withFailure(ex).printReport();
                    throw TranslatorException.createFromCause(ex);
                }
            }
        repositoryNanoTime = System.currentTimeMillis() - repositoryNanoTime;
        ErrorLog.getInstance().logFormatted(
                "Repository fetch completed, fetch took %s ms.", repositoryNanoTime);
    }
    
    public void push(RevisionListener revisionListener, List branches) throws TranslatorException {
        ErrorLog.getInstance().logInfo("Repository push started.");
        long repositoryTime = System.currentTimeMillis();
        List<ChangeListener> locations = repository.listLocations(svnConfig);
        for (ChangeListener change : locations) {
            long locationTime = System.currentTimeMillis();
            try {
                // Commit hooks are requested (true) for every push; the branch list is passed on
                // unchanged.
                change.syncWithCallback(getMappings(), revisionListener,
                        CommandContext.NONE, RepositorySynchronizer.createOptions(branches, true));
                locationTime = System.currentTimeMillis() - locationTime;

                ErrorLog.getInstance().logFormatted(
                        "Location '%s' push completed, push took %s ms.",
                        change.getGitDir(), locationTime);
            } catch (Throwable ex) {
                change.createHelper().withFailure(ex).printReport();
                throw TranslatorException.createFromCause(ex);
            }
        }
        repositoryTime = System.currentTimeMillis() - repositoryTime;
        ErrorLog.getInstance().logFormatted(
                "Repository push completed, push took %s ms.", repositoryTime);
    }

    /**
     * The flags and modes are positional. MAX_RETRIES (3) is the retry count passed to the commit;
     * commitHooks tells whether a local repository's hooks run on the commits.
     */
    public static CommitOptions createOptions(List branches, boolean commitHooks) {
        return new CommitOptions(branches, true, true, true, false, true, true,
                true, AuthStrategy.AFTER_TRANSACTION, TransactionMode.AFTER_TRANSACTION,
                LockPropertyHook.LOCK_HOOK, LookupMode.METADATA_OF_PARENTS,
                MAX_RETRIES, false, commitHooks);
    }

	/**
	 * Opens a session, applies auth, and loads branch commits from the session's repository. The
	 * session is closed in finally, even when loading fails.
	 */
	public static Setting fetchLocation(
			ChangeListener change, AuthenticationProvider auth)
			throws TranslatorException {
		GitSvnContext context = change.openSession(RevisionListener.DEFAULT);
		try {
			ChangeListener.applyAuth(context, auth);
			boolean discoverRefs = change.getLocation()
					.isProcessRenames();
			RevisionMapper mapper = BranchCommitMap.loadBranchCommits(context
					.getRepository());
			return createResult(mapper, discoverRefs);
		} finally {
			context.closeRepository();
		}
	}

	public static Setting createResult(
			RevisionMapper mapper, boolean discoverRefs) {
		// Combines the commit mapper and the rename flag of the location with DEFAULT_LIMIT.
		return new Setting(mapper,
				discoverRefs, DEFAULT_LIMIT);
	}

    /**
     * startAll calls reconcileRefsAgain on every location, while stopAll below calls
     * reconcileRefs.
     */
    public void startAll() throws TranslatorException {
        List<ChangeListener> locations = repository.listLocations(svnConfig);
        for (ChangeListener change : locations) {
            change.reconcileRefsAgain();
        }
    }

    public void stopAll() throws TranslatorException {
        List<ChangeListener> locations = repository.listLocations(svnConfig);
        for (ChangeListener change : locations) {
            change.reconcileRefs();
        }
    }

    public void addLocations(List locations) throws TranslatorException {
        List<ChangeListener> existing = repository.listLocations(svnConfig);
        for (ChangeListener change : existing) {
            // Each location already in the config receives the full new list.
            change.rejectOutdated(locations);
        }
    }

    public long getLatestRevision() {
        // Returns the configured minimal revision; no server is queried.
        return getSvnConfig().getMinimalRevision();
    }
}
