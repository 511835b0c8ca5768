package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Install command: builds a project task for the repository path and runs it with progress
 * reporting and undo support.
 */
public class InstallCommand extends ChainedCommand {

    private static final Command INSTALL_SPEC = new CommandBuilder()
            .withName("install")
            .withOption(InstallOptions.SOURCE_OPTION)
            .withOption(InstallOptions.TARGET_OPTION)
            .build();

    public static ReflectiveProcessFactory runUndo() {
        return ReflectiveProcessFactory.of(INSTALL_SPEC, InstallOptions.class, InstallCommand.class);
    }


    public InstallCommand(CancellableCommandContext context, InstallOptions options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        File file = ((InstallOptions) getOptions()).getRepositoryPath();
        InstallProgress listener = new InstallProgress(getEnvironment(), (InstallOptions) getOptions());
        // This is a separate undo log owned by the task; the command's own log is passed as the
        // parent.
        UndoLog undoLog = new UndoLog(getEnvironment(), true, false);

        listener.begin();
        try {
            ProjectTask project = RepositoryLocator
                    .locate(file)
                    .withConfiguration(getConfiguration())
                    .build();
            project.applyPreset((InstallOptions) getOptions());
            project.setParentUndoLog(getUndoLog());
            project.setListener(listener);
            project.setUndoLog(undoLog);
            project.setSettings((CommandContext) getContext());
            project.run();
            listener.finish();
        } catch (Throwable error) {
            handleFailure(error, listener);
        }
    }

    /**
     * An InternalException aborts the listener and is rethrown without any undo. Other failures
     * mark the listener as failed and replay the parent undo log only when it has entries.
     */
    private void handleFailure(Throwable error, InstallProgress listener)
            throws TranslatorException {
        if (error instanceof InternalException) {
            listener.abort();
            throw TranslatorException.wrap(error);
        }

        listener.failed();

        if (getUndoLog().hasEntries()) {
            try {
                getUndoLog().undo();
                listener.rolledBack();
            } catch (Throwable undoError) {
                // A failing undo is logged and the original error is still thrown.
                ErrorLog.getInstance().log(undoError,
                        "An exception occurred while undoing of '%s' command.",
                        ((InstallOptions) getOptions()).getName());
            }
        }

        throw TranslatorException.wrap(error);
    }

}
