/*
 * Timeout handler that kills the recorded daemon when its info is valid and then deletes the pid
 * file. If the kill fails, it throws a TranslatorException asking for manual termination. With
 * invalid daemon info it does nothing. The no-daemon timeout is passed to the shared timeout
 * handler, which throws.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

final class KillDaemonHandler implements NamePair {

    public void process(File wcRoot, DaemonInfo daemonInfo, PidFile pidFile, Environment environment) throws TranslatorException {
        if (daemonInfo.isValid()) {
            if (!environment.killProcess(daemonInfo.getPid())) {
                throw TranslatorException.createFormatted(
                    "Unable to kill process (pid = %s) that works with the repository at '%s'.\n\n" +
                            "Please, terminate it manually and then repeat the operation.",
                    daemonInfo.getPid(),
                    wcRoot
                );
            }
            pidFile.deletePidFile();
        }
    }

    public void processDefault(File wcRoot, Environment environment) throws TranslatorException {
        FileLock.timeoutFailHandler.processDefault(wcRoot, environment);
    }

}
