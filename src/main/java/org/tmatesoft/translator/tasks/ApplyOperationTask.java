/*
 * A task that, when run, builds a HookManager for SVN from the file, the environment's operating
 * system and the config, and calls uninstallSvnHooks on it. Nothing happens at construction; all
 * work waits for run.
 */
package org.tmatesoft.translator.tasks;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.sync.HookManager;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class ApplyOperationTask implements Task {
    private final File file;
    private final Environment environment;
    private final RepositoryConfig config;

    public ApplyOperationTask(File file, Environment environment, RepositoryConfig config) {
        this.file = file;
        this.environment = environment;
        this.config = config;
    }

    public void run() throws TranslatorException {
        HookManager.createForSvn(file, environment.getOperatingSystem(), config).uninstallSvnHooks();
    }
}
