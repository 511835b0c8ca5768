/*
 * Runs the install command. It locates the repository at the given path, then configures and runs
 * a project task from the options, reporting progress through an InstallProgressReporter. On
 * failure, except for internal errors, it runs the undo tasks queued in the command's cache, then
 * always rethrows the original error wrapped in a TranslatorException.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.TranslatorException;

public class InstallCommand extends ChainedCommand {

    /**
     * Command spec named install that accepts the clone and rebuild options.
     */
    private static final Command INSTALL_SPEC = new OptionBuilder()
            .setName("install")
            .addOption(AbstractCommandOptions.CLONE)
            .addOption(AbstractCommandOptions.REBUILD)
            .build();

    /**
     * Factory binding this spec to AbstractCommandOptions for parsing and to InstallCommand for
     * running.
     */
    public static ReflectiveProcessFactory runUndo() {
        return ReflectiveProcessFactory.of(INSTALL_SPEC, AbstractCommandOptions.class, InstallCommand.class);
    }


    public InstallCommand(CancellableCommandContext context, AbstractCommandOptions options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        File file = ((AbstractCommandOptions) getSettings()).getRepositoryPath();
        InstallProgressReporter listener = new InstallProgressReporter(getOutput(), (AbstractCommandOptions) getSettings());
        UndoLog undoLog = new UndoLog(getOutput(), true, false);

        listener.startStep();
        try {
            ProjectTask project = RepositoryLocator
                    .locate(file)
                    .createContext(getLog())
                    .getUserVisibleConfig();
            project.applyPreset((AbstractCommandOptions) getSettings());
            // The command's cache is handed to the project; handleFailure later runs whatever undo
            // tasks it holds.
            project.setCommitMode(getCache());
            project.setRepositoryFormat(listener);
            project.setLayout(undoLog);
            project.setSettings((CommandContext) getEnvironment());
            project.run();
            listener.onSetupEnd();
        } catch (Throwable error) {
            handleFailure(error, listener);
        }
    }

    /**
     * Always ends by throwing a TranslatorException built from the original error.
     */
    private void handleFailure(Throwable error, InstallProgressReporter listener)
            throws TranslatorException {
        // Internal errors pause the reporter and skip the undo tasks entirely.
        if (error instanceof InternalException) {
            listener.onPause();
            throw TranslatorException.createFromCause(error);
        }

        listener.onResume();

        // onAbort is reported only if runAll completes without throwing. An undo failure is logged
        // instead of replacing the original error.
        if (getCache().hasTasks()) {
            try {
                getCache().runAll();
                listener.onAbort();
            } catch (Throwable undoError) {
                ErrorLog.getInstance().logThrowable(undoError,
                        "An exception occurred while undoing of '%s' command.",
                        ((AbstractCommandOptions) getSettings()).getName());
            }
        }

        throw TranslatorException.createFromCause(error);
    }

}
