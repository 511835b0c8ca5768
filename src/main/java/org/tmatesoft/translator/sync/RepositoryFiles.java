/*
 * Declares a base directory and maps a daemon to its sync worker.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncWorker;

public interface RepositoryFiles {

  public File getBaseDir();

  public SyncWorker resolveFile(Daemon daemon);
}
