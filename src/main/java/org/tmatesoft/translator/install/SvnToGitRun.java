/*
 * Installs translation in the Subversion-to-Git direction: it validates the directory and
 * configuration, prepares the revision range and native libraries, records the latest revision as
 * copied, syncs every configured location, then writes the format file and reports the commit.
 * Each step reads the repository config from the shared context, so the order matters: the
 * revision range is resolved before the config and the latest revision are used.
 */
package org.tmatesoft.translator.install;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnToGitRun extends RepositoryInstaller {

    protected SvnToGitRun(TranslatorRepository context) {
        super(context);
    }

    @Override
    public void run() throws TranslatorException {
        checkDirectory();
        checkConfigured();

        // In verbose mode the existing repository is replaced before anything else is prepared.
        if (isVerbose()) {
            replaceRepository();
        }

        getContext().resolveRevisionRange(getRepositoryFormat());
        getContext().extractNativeLibs(getCommitMode());

        RepositoryConfig config = getContext().getRepositoryConfig();
        getRepositoryLocator().ensureUuidFile(config);
        ConversionDirection direction = ConversionDirection.SVN_TO_GIT;
        deliverInstallationReport(config);
        InstallationReport report = createInstallationReport(config, direction);

        long latestRevision = getContext().getLatestRevision(config);
        // The same latestRevision is later passed to onCommitted, so the copied and committed
        // points match.
        getRepositoryFormat().onRevisionCopied(config, direction, latestRevision);

        RepositoryConfig2 properties = getContext().loadProperties();
        syncLocations(properties, direction, report, true);

        refreshListeners(config);

        deleteErrorReport(config);

        // A failure to write the format is logged but does not stop the run, so finish still runs.
        try {
            getRepositoryLocator().writeFormat();
        } catch (TranslatorException ex) {
            ErrorLog.getInstance().logException(ex);
        }

        getRepositoryFormat().onCommitted(latestRevision, config);
    }
}
