/*
 * Binds one Subversion repository to its cached repository config and runs per-location work over
 * the locations that config lists. sync visits the locations in list order: it brings Subversion
 * changes into Git, then sends Git changes back, and it stops at the first location that fails.
 * The lock, unlock and file-collection methods each make one pass over the same list. resolveFile
 * hands this object to a new worker for the daemon.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncThread2;
import org.tmatesoft.translator.daemon.SyncWorker;
import org.tmatesoft.translator.install.RepositorySynchronizer;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.ChangeListener;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySync implements RepositoryFiles {

    private final RepositoryConfig config;
    private final SvnRepository repository;

    /**
     * The constructor is private, so this factory is the only way to build an instance.
     */
    public static RepositorySync create(SvnRepository repo, RepositoryConfig config) {
        return new RepositorySync(repo, config);
    }

    private RepositorySync(SvnRepository repository, RepositoryConfig config) {
        this.repository = repository;
        this.config = config;
    }

    public SvnRepository getRepository() {
        return repository;
    }

    /**
     * Get cached repository config.
     *
     * @return cached repository config
     */
    public RepositoryConfig getSettings() {
        return config;
    }

    /**
     * Get mapped disk repository paths.
     *
     * @return mapped disk repository paths
     */
    public Configuration getRepositoryLocation() {
        return repository.getPaths();
    }

    public File getBaseDir() {
        return repository.getRootDirectory();
    }

    public SyncWorker resolveFile(Daemon daemon) {
        return new SyncThread2(daemon, this);
    }

    public void sync(RevisionListener listener) throws TranslatorException {
        ErrorLog.getInstance().logInfo("Repository sync started.");
        long start = System.currentTimeMillis();
        // The location list is rebuilt from the config on every call, not kept in a field.
        List locations = repository.listLocations(config);
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            ChangeListener location = (ChangeListener) it.next();
            long l1 = System.currentTimeMillis();
            try {
                // New revisions come in, reusing the commits already pushed, and move the branches on;
                // then new commits go out, running no hooks: this repository's hooks call this daemon.
                location.syncTranslated(null, listener, CommandContext.NONE, RepositorySynchronizer.fetchLocation(location, null));
                // Runs between the incoming and outgoing passes of the same location.
                location.reconcileRefs();
                location.syncWithCallback(null, listener, CommandContext.NONE, RepositorySynchronizer.createOptions(null, false));
                long l2 = System.currentTimeMillis();
                // Time for this location in milliseconds, logged together with its Git directory.
                long delta = l2 - l1;
                File dir = location.getGitDir();
                ErrorLog.getInstance().logFormatted("Location '%s' sync completed, sync took %s ms.", dir, delta);
            } catch (Throwable e) {
                // Any Throwable, errors included, prints the location's failure report and is
                // rethrown wrapped, so later locations in the list are not synced.
                location.createHelper().withFailure(e).printReport();
                throw TranslatorException.createFromCause(e);
            }
        }
        long finish = System.currentTimeMillis();
        long delta = finish - start;
        ErrorLog.getInstance().logFormatted("Repository sync completed, sync took %s ms.", delta);
    }

    public void lockAll() throws TranslatorException {
        for (ChangeListener listen : (List<ChangeListener>) repository.listLocations(config)) {
            // lockAll calls reconcileRefsAgain on each location, while unlockAll calls
            // reconcileRefs.
            listen.reconcileRefsAgain();
        }
    }

    public void unlockAll() throws TranslatorException {
        for (ChangeListener listen : (List<ChangeListener>) repository.listLocations(config)) {
            listen.reconcileRefs();
        }
    }

    /**
     * Appends to the caller's list and clears nothing, so entries from earlier calls stay in it.
     */
    public void collectNonWritable(List result) throws TranslatorException {
        for (ChangeListener location : (List<ChangeListener>) repository.listLocations(config)) {
            location.collectGitFiles(result);
        }
    }
}
