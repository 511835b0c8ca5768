/*
 * A task that, when run, builds a HookManager for Git from the source and target files, the
 * environment's operating system and the config, and calls removeUpdateHook on it. Construction
 * only stores the arguments; all work, and any TranslatorException, comes from run.
 */
package org.tmatesoft.translator.tasks;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.sync.HookManager;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class CopyOperationTask implements Task {
    private final File target;
    private final Environment environment;
    private final File source;
    private final RepositoryConfig config;

    public CopyOperationTask(File source, File target, Environment environment, RepositoryConfig config) {
        this.target = target;
        this.environment = environment;
        this.source = source;
        this.config = config;
    }

    public void run() throws TranslatorException {
        HookManager.createForGit(source, target, environment.getOperatingSystem(), config).removeUpdateHook();
    }
}
