/*
 * Runs a normal sync and, only if that returns, delivers the installation report and removes the
 * repository from the context; a TranslatorException in these last two steps is logged instead of
 * thrown, so the sync result stands.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class InitialSync extends SyncTask {

    public InitialSync(SvnRepository engine) {
        super(engine);
    }

    @Override
    public void run() throws TranslatorException {
        super.run();

        try {
            RepositoryConfig config = getContext().getRepositoryConfig();
            deliverInstallationReport(config);
            getContext().removeRepository();
        } catch (TranslatorException ex) {
            ErrorLog.getInstance().logException(ex);
        }
    }
}
