/*
 * Declares two processing entry points, one driven by a config file with daemon info, pid file and
 * environment, the other by a source directory with the environment alone.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public interface NamePair {

    public void process(File configFile, DaemonInfo daemonInfo,
                        PidFile pidFile, Environment environment) throws TranslatorException;

    public void processDefault(File sourceDir, Environment environment) throws TranslatorException;

}
