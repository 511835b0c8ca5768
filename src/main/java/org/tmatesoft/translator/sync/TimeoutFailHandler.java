/*
 * Timeout handler whose two methods never return normally: each throws a TranslatorException with
 * advice for the user, and the product name is read from ProductInfo. process names the daemon's
 * pid and the pid file that may be deleted to force the operation. processDefault names the
 * repository directory and asks that no other process be running on it. FileLock uses it directly,
 * and KillDaemonHandler passes its no-daemon case to it.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

final class TimeoutFailHandler implements NamePair {

    public void process(File wcRoot, DaemonInfo daemonInfo, PidFile pidFile, Environment environment) throws TranslatorException {
        throw TranslatorException.createFormatted(
            "Time out waiting for running '%s' process (pid = %s) to terminate.\n\n" +
                    "Please, terminate the process manually and then repeat the operation\n" +
                    "or delete '%s' file to force operation to run.",
            ProductInfo.getInstance().getName(),
            daemonInfo.getPid(),
            pidFile.getFile()
        );
    }

    public void processDefault(File wcRoot, Environment environment) throws TranslatorException {
        throw TranslatorException.createFormatted(
            "Time out locking repository at '%s'.\n\n" +
                    "Please make sure that no other %s process is running now on this repository\n" +
                    "and then repeat the operation.",
            wcRoot,
            ProductInfo.getInstance().getName()
        );
    }

}
