package org.tmatesoft.translator.command;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.AbstractOptionsCommand;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base for commands that either run normally or, when rollback is requested, run the undo command
 * registered under the same name.
 */
public abstract class ChainedCommand extends AbstractCommand {

    protected ChainedCommand(CancellableCommandContext context, AbstractOptionsCommand options) {
        super(context, options);
    }

    @Override
    public final void run() throws TranslatorException {
        if (((AbstractOptionsCommand) getOptions()).isRollbackRequested()) {
            runUndo();
        } else {
            doExecute();
        }
    }

    protected abstract void doExecute() throws TranslatorException;

    /**
     * A missing undoable command is ignored. Failures while undoing are only logged, never thrown.
     */
    private void runUndo() {
        CommandOptions undoable = ((CancellableCommandContext) getContext())
                .resolve(((AbstractOptionsCommand) getOptions()).getName());
        if (undoable != null) {
            try {
                undoable.run();
            } catch (Throwable e) {
                ErrorLog.getInstance().log(e);
            }
        }
    }


    /**
     * A run that is itself a rollback cannot be undone again.
     */
    public boolean isUndoable() {
        return !((AbstractOptionsCommand) getOptions()).isRollbackRequested();
    }
}
