package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Undoable command that runs a repository view over the located repository file. Any failure
 * triggers a rollback.
 */
public class UnregisterCommand extends ChainedCommand {

    static final Command UNREGISTER_SPEC = new CommandBuilder()
            .withName("unregister")
            .withOption(RegisterCommand.KEY_OPTION)
            .withFlag(false)
            .build();

    public static ReflectiveProcessFactory runUndo() {
        return ReflectiveProcessFactory.of(UNREGISTER_SPEC, RepositoryPathCommand.class, UnregisterCommand.class);
    }

    public UnregisterCommand(CancellableCommandContext context, RepositoryPathCommand options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        AbstractRepository project = RepositoryLocator
                .locate(((RepositoryPathCommand) getOptions()).getRepositoryFile())
                .withConfiguration(getConfiguration());

        // When no repository file is found, the key option is cleared and nothing else runs.
        File file = ((RepositoryPathCommand) getOptions()).findRepositoryFile();

        if (file == null) {
            ((RepositoryPathCommand) getOptions()).clearOption(RegisterCommand.KEY_OPTION);
            return;
        }

        // The tracker is started before the view runs so every change it reports can be aborted on
        // failure.
        RollbackTracker tracker = new RollbackTracker(getEnvironment());
        tracker.start();
        try {
            RepositoryView view = project.newRepositoryView();
            view.setRoot(((RepositoryPathCommand) getOptions()).getRepositoryRoot());
            view.setFile(file);
            view.setListener(tracker);
            view.execute();
        } catch (Throwable error) {
            rollback(error, tracker);
        }
    }

    /**
     * Aborts the tracker, then replays the undo log. A failing undo is only logged so that the
     * original error is the one thrown.
     */
    private void rollback(Throwable error, RollbackTracker tracker)
            throws TranslatorException {
        tracker.abort();
        try {
            getUndoLog().undo();
        } catch (Throwable e) {
            ErrorLog.getInstance().log(e, "An exception occurred while undoing of '%s' command.",
                    ((RepositoryPathCommand) getOptions()).getName());
        }
        throw TranslatorException.wrap(error);
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

}
