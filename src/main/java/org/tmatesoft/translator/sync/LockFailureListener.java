/*
 * Handles a failed lock attempt on the repository's executable file. The per-daemon process
 * callback does nothing. processDefault reports a shutdown error that names the executable, then
 * ends the stage.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

class LockFailureListener implements NamePair {

    final StageListener stage;
    final RepositoryConfig config;
    final AbstractRepository repository;

    LockFailureListener(AbstractRepository repository, StageListener stage, RepositoryConfig config) {
        this.repository = repository;
        this.stage = stage;
        this.config = config;
    }

    public void process(File file, DaemonInfo daemonInfo, PidFile pidFile, Environment env) {
    }

    public void processDefault(File file, Environment env) {
        // With a null stage the failure is not reported at all; the error carries -1 as its code
        // and is reported before onFinish.
        if (stage != null) {
            stage.reportShutdownError(-1, TranslatorException.createFormatted("Failed to obtain lock on '%s' file.", config.getRepository().getExecutable()));
            stage.onFinish();
        }
    }
}
