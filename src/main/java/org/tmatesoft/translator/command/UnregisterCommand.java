/*
 * Runs the unregister command. It locates the repository at the given path, picks the key file to
 * remove and hands it to a repository view that performs the removal, reporting through a
 * RegistrationReporter. On failure it flushes the command's cache and rethrows the original error.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class UnregisterCommand extends ChainedCommand {

    /**
     * Built with setEnabled(false), and reuses RegisterCommand's key option.
     */
    static final Command UNREGISTER_SPEC = new OptionBuilder()
            .setName("unregister")
            .addOption(RegisterCommand.KEY_OPTION)
            .setEnabled(false)
            .build();

    /**
     * Factory binding this spec to RepositoryPathCommand for parsing and to UnregisterCommand for
     * running.
     */
    public static ReflectiveProcessFactory runUndo() {
        return ReflectiveProcessFactory.of(UNREGISTER_SPEC, RepositoryPathCommand.class, UnregisterCommand.class);
    }

    public UnregisterCommand(CancellableCommandContext context, RepositoryPathCommand options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        AbstractRepository project = RepositoryLocator
                .locate(((RepositoryPathCommand) getSettings()).getRepositoryPath())
                .createContext(getLog());

        // Without --key the key that register installed in the repository is removed; without a
        // key file nothing runs and the repository stays in its trial.
        File file = ((RepositoryPathCommand) getSettings()).findRepositoryFile();
        if (file == null) {
            file = project.getPaths().getLinkFile();
            if (!file.isFile()) {
                return;
            }
        }

        // onBegin is sent before the view runs; on failure, rollback sends onFinish.
        RegistrationReporter tracker = new RegistrationReporter(getOutput());
        tracker.onBegin();
        try {
            UnregisterCommand2 view = project.newRepositoryView();
            view.setKeyFile(file);
            view.withListener(tracker);
            view.execute();
        } catch (Throwable error) {
            rollback(error, tracker);
        }
    }

    private void rollback(Throwable error, RegistrationReporter tracker)
            throws TranslatorException {
        tracker.onFinish();
        try {
            // A failure in flushCache is logged rather than thrown, so the caller still receives
            // the original error.
            flushCache();
        } catch (Throwable e) {
            ErrorLog.getInstance().logThrowable(e, "An exception occurred while undoing of '%s' command.",
                    ((RepositoryPathCommand) getSettings()).getName());
        }
        throw TranslatorException.createFromCause(error);
    }

    /**
     * Overrides ChainedCommand's check, so a run that only showed help also counts as undoable.
     */
    @Override
    public boolean isUndoable() {
        return true;
    }

}
