/*
 * Runs a license check over a set of repository locations in two passes. The first pass loads each
 * repository and skips any checked within the configured interval. It caches each parsed
 * configuration by absolute root path. Once per repository UUID with a usable minimum revision, it
 * counts committers across every active repository registered for that UUID. The second pass
 * checks the license for each cached path, using the shared committer count, and writes the
 * resulting violations to that repository's report snapshot. A TranslatorException from processing
 * is logged, not thrown out of run.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.license.ReplicaResolver;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.sync.AuthorCounter;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.sync.TimeRange;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.SimpleTranslationException;
import org.tmatesoft.translator.util.Snapshot;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseCheckTask implements Runnable {

    private final Set files;
    private final Environment environment;
    private final boolean forceCheck;

    /**
     * Keyed by absolute repository root path. countCommitters and checkLicense reuse it to avoid
     * reparsing. Its keys decide which repositories the second pass checks.
     */
    private final Map/*<String, RepositoryConfig2>*/ parsedFiles;
    /**
     * At most one committer count per UUID per run.
     */
    private final Map/*<String, Integer>*/ committerCounts;

    public LicenseCheckTask(Set files, Environment environment, boolean forceCheck) {
        this.files = files;
        this.environment = environment;
        this.forceCheck = forceCheck;
        this.parsedFiles = new HashMap();
        this.committerCounts = new HashMap();
    }

    private ReplicaResolver getRepository() throws TranslatorException {
        return environment.loadConfiguration(environment.getSystemNodeInfo());
    }

    public void run() {
        try {
            processFiles();
        } catch (TranslatorException exception) {
            ErrorLog.getInstance().logException(exception);
        }
    }

    private void processFiles() throws TranslatorException {
        for (Iterator filesIt = files.iterator(); filesIt.hasNext();) {
            File file = (File) filesIt.next();
            AbstractRepository repository = loadProject(file);

            // A TranslatorException from loading the snapshot or properties here ends the whole
            // run, skipping the remaining files and the second pass.
            Snapshot snapshot = repository.getSnapshot();
            RepositoryConfig2 config;

            try {
                config = repository.getProperties();
            } catch (SimpleTranslationException exception) {
                ErrorLog.getInstance().logException(exception);
                snapshot.update(Collections.singletonList(TimeRange.invalidSignatureViolation(file)));
                snapshot.close();
                continue;
            }

            // A recently synced repository is skipped before caching, so the second pass checks it
            // only if countCommitters adds it.
            if (!isCheckNeeded(snapshot)) {
                continue;
            }

            parsedFiles.put(repository.getRootDirectory().getAbsolutePath(), config);

            String uuid = config.getUuid();
            if (uuid == null) {
                continue;
            }

            int minRevision = config.getMinRevision(uuid);
            // A negative or Integer.MAX_VALUE minimum revision skips counting. checkLicense then
            // passes -1 as the global count for this UUID.
            if (minRevision < 0 || minRevision == Integer.MAX_VALUE) {
                continue;
            }
            // Repositories that share a UUID reuse the count from the first one processed.
            if (committerCounts.containsKey(uuid)) {
                continue;
            }

            int committerCount = countCommitters(uuid);
            committerCounts.put(uuid, committerCount);
        }

        // All snapshots written in the second pass share this one timestamp.
        Date date = new Date();
        // Includes paths that countCommitters added during the first pass. A failure at one path
        // is logged, and the loop continues with the next.
        for (Iterator pathsIt = parsedFiles.keySet().iterator(); pathsIt.hasNext();) {
            String path = (String) pathsIt.next();
            try {
                checkLicense(path, date);
            } catch (Throwable exception) {
                ErrorLog.getInstance().logThrowable(exception, "Failed to check license at '%s'", path);
            }
        }
    }

    private boolean isCheckNeeded(Snapshot snapshot) throws TranslatorException {
        Date date = snapshot.getSyncDate();

        if (date == null) {
            return true;
        }
        // Example: if the interval is 3600000 and the last sync was two hours ago, the difference
        // of 7200000 exceeds it, so a check runs. Because of abs, a sync date two hours in the
        // future also triggers one.
        if (Math.abs(date.getTime() - System.currentTimeMillis()) > Daemon.readLicenseCheckInterval()) {
            return true;
        }

        return false;
    }

    private AbstractRepository loadProject(File file) {
        return RepositoryLocator.locate(file).createContext(environment);
    }

    /**
     * Feeds the history since TimeRange.getPreviousYearDate of every matching active repository
     * into one shared AuthorCounter. The result is the counter's total after all of them.
     */
    private int countCommitters(String uuid) throws TranslatorException {
        AuthorCounter counter = new AuthorCounter();
        Date date = TimeRange.getPreviousYearDate();

        RepositoryLicense license = getRepository().loadRegistration(uuid);
        license.load();

        for (Iterator authorsIt = license.getActiveRepositories().iterator(); authorsIt.hasNext();) {
            Author author = (Author) authorsIt.next();
            File file = license.getRepositoryFile(author);

            try {
                AbstractRepository repository = loadProject(file);

                // Prefers the configuration cached in the first pass and parses only when absent.
                RepositoryConfig2 config = (RepositoryConfig2) parsedFiles.get(file.getAbsolutePath());
                if (config == null) {
                    config = repository.getProperties();
                }
                // Registered repositories whose UUID differs, compared case-insensitively, add
                // nothing to the count.
                if (!uuid.equalsIgnoreCase(config.getUuid())) {
                    continue;
                }

                // Caching here adds this repository to the second pass, even if it was not among
                // the input files or was skipped as recently synced.
                parsedFiles.put(file.getAbsolutePath(), config);

                repository.updateAllExact(date, counter);

                ErrorLog.getInstance().logFormatted("Detected committers after processing '%s': %s",
                        file, counter.getAuthorCount());
            } catch (Throwable exception) {
                ErrorLog.getInstance().logThrowable(exception,
                        "Failed to count committers at '%s'", file);
            }
        }

        return counter.getAuthorCount();
    }

    private void checkLicense(String path, Date date) throws TranslatorException {
        Configuration configuration = RepositoryLocator.locate(new File(path).getAbsoluteFile());
        AbstractRepository repository = configuration.createContext(environment);

        RepositoryConfig2 config = (RepositoryConfig2) parsedFiles.get(path);
        if (config == null) {
            config = repository.getProperties();
        }

        String uuid = config.getUuid();
        int globalCommitters;

        // -1 when no count was computed for this UUID, or when the configuration has no UUID.
        if (uuid != null && committerCounts.containsKey(uuid)) {
            globalCommitters = ((Integer) committerCounts.get(uuid)).intValue();
        } else {
            globalCommitters = -1;
        }

        // The checker receives the configuration, the global count and the forced flag before
        // checkLicense computes the violation list.
        TimeRange timeRange = repository.newStateWriter();
        timeRange.setRepositoryConfig(config);
        timeRange.setGlobalCommittersCount(globalCommitters);
        timeRange.setForced(forceCheck);
        List violations = timeRange.checkLicense();

        // Violations go to the report file that RepositoryLocator finds for this path, stamped
        // with the shared date.
        Snapshot snapshot = new Snapshot(configuration.getReportFile());
        snapshot.update(violations, date);
        snapshot.close();
    }

}
